/*
 * Builds a modal dialog with a masked text field and shows it from the constructor, so the
 * constructor returns only once the dialog is closed. Pressing OK, or Enter in the field, stores
 * the text in value. Cancel or closing the window leaves value null.
 */
import java.awt.Button;
import java.awt.Dialog;
import java.awt.Event;
import java.awt.Frame;
import java.awt.Label;
import java.awt.Panel;
import java.awt.TextField;

// Asks the user for a password; value is null when the user cancels.
public class PromptDialog extends Dialog
{
  public String value = null;
  public TextField field = new TextField(20);
  public Button okButton = new Button("OK");
  public Button cancelButton = new Button("Cancel");

  public PromptDialog(Frame frame, String prompt)
  {
    super(frame, prompt, true);
    this.field.setEchoChar('*');
    add("North", new Label(prompt));
    add("Center", this.field);
    Panel buttons = new Panel();
    buttons.add(this.okButton);
    buttons.add(this.cancelButton);
    add("South", buttons);
    pack();
    show();
  }

  public boolean action(Event event, Object what)
  {
    if ((event.target == this.okButton) || (event.target == this.field))
      this.value = this.field.getText();
    else if (event.target != this.cancelButton)
      return false;
    dispose();
    return true;
  }

  public boolean handleEvent(Event event)
  {
    if (event.id == Event.WINDOW_DESTROY) {
      dispose();
      return true;
    }
    return super.handleEvent(event);
  }
}
