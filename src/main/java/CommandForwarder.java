/*
 * Passes every LCDUI command event to the owning canvas's handleCommand, dropping which
 * displayable raised it.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;

final class CommandForwarder implements CommandListener{
    private final BaseCanvas owner;
    
    CommandForwarder(BaseCanvas owner){
        this.owner = owner;
    }
    
    public final void commandAction(Command command, Displayable displayable) {
        owner.handleCommand(command);
    }
}
