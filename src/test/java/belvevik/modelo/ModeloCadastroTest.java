/*
 * Exercises ModeloCadastro against both the PostgreSQL and Firebird test databases, where Swing
 * components are bound to table columns by their component names. The first test inserts a USUARIO
 * row from one form, loads it into a second form, saves a change with the generated update SQL,
 * and then forces a failing insert. The Form helper builds the named fields, sets the CPF mask and
 * the combo items, and wraps the panel in a model whose salvar returns true; RG is carried as an
 * internal field with no component. The second test uses the constructor that takes the table and
 * key names, calling aplicar twice with the key set in between.
 */
package belvevik.modelo;

import static org.junit.jupiter.api.Assertions.*;

import belvevik.sql.Campo;
import belvevik.sql.Valor;
import componente.Acesso;
import componente.BancoTeste;
import componente.CampoInvisivel;
import componente.EddyFormattedTextField;
import componente.EddyNumericField;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Types;
import javax.swing.JComboBox;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

class ModeloCadastroTest {

    @ParameterizedTest
    @ValueSource(strings = {"postgresql", "firebirdsql"})
    void formularioDeUsuario(String sgbd) throws Exception {
        Acesso acesso = BancoTeste.novoAcesso(sgbd);
        Form novo = new Form();
        // mc is kept after the edit below because the failing insert at the end reuses this first
        // form's model.
        ModeloCadastro mc = novo.modelo(acesso);
        novo.login.setText("MARIA");
        novo.nome.setText("Maria");
        novo.cpf.setText("123.456.789-09");
        novo.dias.setText("45");
        novo.email.setText("maria@x.com");
        novo.fone.setSelectedIndex(1);
        // inserirComRetornoChave returns the new ID_USUARIO. The check below shows the mask is
        // dropped on save ("123.456.789-09" is stored as "12345678909"), the numeric field is
        // stored as the integer 45, and FONE1 takes the Valor at index 1, "2222".
        Integer id = mc.inserirComRetornoChave();
        assertEquals(1, acesso.nItens("USUARIO", ""));
        assertArrayEquals(new Object[]{id, "MARIA", "Maria", "12345678909", 45, "maria@x.com", "2222", "RG-1"},
                acesso.getVector("select ID_USUARIO, LOGIN, NOME, CPF, SENHA_EXPIRA, EMAIL, FONE1, RG from USUARIO").get(0));

        Form edicao = new Form();
        ModeloCadastro mc2 = edicao.modelo(acesso);
        // RG is cleared first so that the "RG-1" asserted after preencherCampos must come from the
        // database row, not from the value set when the form was built.
        mc2.getCampoInterno(0).setValor(null);
        // The key values are given as strings in primary-key order; here that is only ID_USUARIO.
        mc2.setValor(new String[]{id.toString()});
        mc2.preencherCampos(false);
        // When loaded back, the CPF shows the mask again, the numeric field shows the text "45",
        // and the combo is selected by its stored value "2222".
        assertArrayEquals(new Object[]{"MARIA", "Maria", "123.456.789-09", "45", "maria@x.com", "2222", "RG-1"},
                new Object[]{edicao.login.getText(), edicao.nome.getText(), edicao.cpf.getText(), edicao.dias.getText(),
                    edicao.email.getText(), edicao.fone.getSelectedItem().toString(), mc2.getCampoInterno(0).getValor()});
        edicao.nome.setText("Maria Silva");
        edicao.fone.setSelectedIndex(0);
        // The generated update is run as SQL text; the query below shows the changed NOME and
        // FONE1 while CPF keeps its unmasked form.
        assertTrue(acesso.executarSQLDireto(mc2.gerarSqlAlteracao()));
        try (PreparedStatement ps = acesso.getEddyConexao().prepareStatement("select NOME, FONE1, CPF from USUARIO where ID_USUARIO = ?")) {
            ps.setInt(1, id);
            ResultSet rs = ps.executeQuery();
            rs.next();
            assertArrayEquals(new Object[]{"Maria Silva", "1111", "12345678909"}, new Object[]{rs.getObject(1), rs.getObject(2), rs.getObject(3)});
        }

        // a failed insert returns -1 with the server's message, and the connection still works
        novo.nome.setText("x".repeat(61));
        assertEquals(-1, mc.inserirComRetornoChave());
        assertNotNull(mc.getUltimaMsgErro());
        // The count is still one, so the failed insert left no row and the same Acesso can still
        // query.
        assertEquals(1, acesso.nItens("USUARIO", ""));
    }

    @ParameterizedTest
    @ValueSource(strings = {"postgresql", "firebirdsql"})
    void construtorAntigoInsereEAltera(String sgbd) throws Exception {
        Acesso acesso = BancoTeste.novoAcesso(sgbd);
        JPanel painel = new JPanel();
        JTextField id = campo(new JTextField(), "ID_ORGAO", painel);
        CampoInvisivel nome = campo(new CampoInvisivel(), "NOME", painel);
        // This constructor takes the table name and the key column names; its last argument is
        // null here.
        ModeloCadastro mc = new ModeloCadastro(acesso, "CONTABIL_ORGAO", new String[]{"ID_ORGAO"}, null) {
            protected boolean salvar() {
                return true;
            }
        };
        mc.setRoot(painel);
        id.setText("01");
        nome.setInfo("Secretaria");
        assertTrue(mc.aplicar());
        // The key is passed already quoted as an SQL literal, as the query below also quotes
        // ID_ORGAO. With the key set, the second aplicar updates the existing row, leaving one row
        // with the new name.
        mc.setChaveValor(new String[]{"'01'"});
        nome.setInfo("Secretaria de Obras");
        assertTrue(mc.aplicar());
        assertEquals(1, acesso.getVector("select ID_ORGAO from CONTABIL_ORGAO").size());
        assertEquals("Secretaria de Obras", acesso.getVector("select NOME from CONTABIL_ORGAO where ID_ORGAO = '01'").get(0)[0]);
    }

    /**
     * Names the component after its column and adds it to the panel. It returns the same
     * component, so a field can be declared and bound in one expression.
     */
    private static <T extends java.awt.Component> T campo(T c, String nome, JPanel painel) {
        c.setName(nome);
        painel.add(c);
        return c;
    }

    /** A form bound to USUARIO by component names; RG is an internal field. */
    private static class Form {

        final JPanel painel = new JPanel();
        final JTextField login = campo(new JTextField(), "LOGIN", painel);
        final JTextField nome = campo(new JTextField(), "NOME", painel);
        final EddyFormattedTextField cpf = campo(new EddyFormattedTextField(), "CPF", painel);
        final EddyNumericField dias = campo(new EddyNumericField(), "SENHA_EXPIRA", painel);
        final JTextArea email = campo(new JTextArea(), "EMAIL", painel);
        final JComboBox<Valor> fone = campo(new JComboBox<>(), "FONE1", painel);

        /**
         * Call this only once per Form: each call adds the two combo items again and wraps the
         * same panel in a new container.
         */
        ModeloCadastro modelo(Acesso acesso) {
            cpf.setMask("###.###.###-##");
            dias.setIntegerOnly(true);
            for (String v : new String[]{"1111", "2222"}) {
                Valor item = new Valor();
                item.setValor(v);
                fone.addItem(item);
            }
            ModeloCadastro mc = new ModeloCadastro(acesso) {
                protected boolean salvar() {
                    return true;
                }
            };
            mc.setTabela("USUARIO");
            // The key is declared as INTEGER with no initial value; the test reads the inserted
            // value back from inserirComRetornoChave.
            mc.getChavePrimaria().addCampo(new Campo("ID_USUARIO", Types.INTEGER, null));
            JPanel interno = new JPanel();
            // The named fields sit one panel below the container given to addContainer, and the
            // model still finds them.
            interno.add(painel);
            mc.addContainer(interno);
            mc.addCampoInterno("RG", Types.VARCHAR, null).setValor("RG-1");
            return mc;
        }
    }
}
