/*
 * Callback that receives a Command together with the FormItem it concerns.
 */
import javax.microedition.lcdui.Command;

public interface CommandHandler {
    void onCommand(Command c, FormItem i);
}
