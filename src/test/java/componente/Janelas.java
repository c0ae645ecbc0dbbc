package componente;

import java.awt.Component;
import java.awt.Container;
import java.awt.KeyboardFocusManager;
import java.awt.Window;
import java.awt.event.KeyEvent;
import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import javax.swing.AbstractButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.RootPaneContainer;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

/** Finds windows and components of the running program and drives them, for the tests. */
public class Janelas {

  /** The first visible window that holds a component the condition accepts; waits up to 10 s. */
  public static Window esperarJanela( Predicate<Component> condicao ){
    long fim = System.currentTimeMillis() + 10000;
    while( System.currentTimeMillis() < fim ){
      for( Window w : Window.getWindows() ){
        if( w.isShowing() && achar( w, condicao ) != null ){
          return w;
        }
      }
      pausa( 100 );
    }
    throw new AssertionError( "janela não apareceu" );
  }

  /** The visible window with a label or option pane that shows this text (part of it). */
  public static Window esperarTexto( String texto ){
    return esperarJanela( c -> ( c instanceof JLabel && String.valueOf( ( (JLabel) c ).getText() ).contains( texto ) )
        || ( c instanceof JOptionPane && String.valueOf( ( (JOptionPane) c ).getMessage() ).contains( texto ) )
        || ( c instanceof JTextComponent && String.valueOf( ( (JTextComponent) c ).getText() ).contains( texto ) ) );
  }

  public static Component achar( Container raiz, Predicate<Component> condicao ){
    for( Component c : raiz.getComponents() ){
      if( condicao.test( c ) ){
        return c;
      }
      if( c instanceof Container ){
        Component achado = achar( (Container) c, condicao );
        if( achado != null ){
          return achado;
        }
      }
    }
    return null;
  }

  @SuppressWarnings( "unchecked" )
  public static <T extends Component> T porNome( Container raiz, String nome ){
    return (T) achar( raiz, c -> nome.equals( c.getName() ) );
  }

  public static AbstractButton botao( Container raiz, String texto ){
    return (AbstractButton) achar( raiz, c -> c instanceof AbstractButton && c.isShowing() && String.valueOf( ( (AbstractButton) c ).getText() ).contains( texto ) );
  }

  /** Clicks, on the event thread without waiting, the button with this text once the window shows it (up to 10 s). */
  public static void clicar( Window janela, String texto ){
    AbstractButton[] b = new AbstractButton[1];
    esperar( () -> ( b[0] = botao( janela, texto ) ) != null, 10000, "botão não achado: " + texto );
    SwingUtilities.invokeLater( b[0]::doClick );
  }

  /** Waits for a window showing the text and clicks the button; returns the window. */
  public static Window responder( String texto, String botao ){
    Window w = esperarTexto( texto );
    clicar( w, botao );
    return w;
  }

  /** Presses a key in the component (in a window, in its root pane), as the keyboard would, without waiting for what it opens. */
  public static void tecla( Component alvo, int tecla ){
    Component c = alvo instanceof RootPaneContainer ? ( (RootPaneContainer) alvo ).getRootPane() : alvo;
    SwingUtilities.invokeLater( () -> KeyboardFocusManager.getCurrentKeyboardFocusManager().redispatchEvent( c,
        new KeyEvent( c, KeyEvent.KEY_PRESSED, System.currentTimeMillis(), 0, tecla, KeyEvent.CHAR_UNDEFINED ) ) );
  }

  /** Waits up to 30 s for the condition. */
  public static void esperar( BooleanSupplier condicao ){
    esperar( condicao, 30000, "tempo esgotado" );
  }

  private static void esperar( BooleanSupplier condicao, long ms, String erro ){
    long fim = System.currentTimeMillis() + ms;
    while( !condicao.getAsBoolean() ){
      if( System.currentTimeMillis() >= fim ){
        throw new AssertionError( erro );
      }
      pausa( 100 );
    }
  }

  /** A private field of the object (components that have no names). */
  @SuppressWarnings( "unchecked" )
  public static <T> T campo( Object o, String nome ) throws Exception{
    Field f = o.getClass().getDeclaredField( nome );
    f.setAccessible( true );
    return (T) f.get( o );
  }

  public static void pausa( long ms ){
    try{
      Thread.sleep( ms );
    } catch( InterruptedException e ){
      Thread.currentThread().interrupt();
    }
  }
}
