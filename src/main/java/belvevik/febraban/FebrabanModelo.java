/*
 * Declares two constants, QUATRO_VIAS and TRES_VIAS, with no fields or methods.
 */
package belvevik.febraban;

public enum FebrabanModelo {

    QUATRO_VIAS,
    TRES_VIAS

}
