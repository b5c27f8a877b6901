import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;

/**
 * Abstract canvas that maps soft key commands to key codes and manages the soft key labels.
 */
public abstract class SoftKeyCanvas extends Canvas implements CommandListener {
   public Command primaryCommand;
   public Command secondaryCommand;
   static int defaultKeyCode = GameScreen.KEY_SOFT2;
   static int commandKeyCode = GameScreen.KEY_SOFT1;

   public SoftKeyCanvas() {
      this.setCommandListener(this);
   }

   /**
    * Sets the key codes that commandAction replays: right for OK-type commands, left for commands
    * of any other type.
    */
   public static void setKeyCodes(int left, int right, int keyType) {
      defaultKeyCode = left;
      commandKeyCode = right;
   }

   public final void commandAction(Command c, Displayable s) {
      // Command.OK is the type setCommandLabels gives the left label. Every other command,
      // such as the EXIT-type right label, is replayed as defaultKeyCode, so keyPressed handles
      // commands and real keys alike.
      if (c.getCommandType() == Command.OK) {
         this.keyPressed(commandKeyCode);
      } else {
         this.keyPressed(defaultKeyCode);
      }

   }

   /**
    * A null label removes that command. A command is only replaced when its label changes, so an
    * unchanged label keeps the same Command object.
    */
   public final void setCommandLabels(String labelLeft, String labelRight) {
      if (labelLeft == null) {
         this.removeCommand(this.primaryCommand);
         this.primaryCommand = null;
      }

      if (labelRight == null) {
         this.removeCommand(this.secondaryCommand);
         this.secondaryCommand = null;
      }

      System.gc();
      if (this.primaryCommand != null && labelLeft != null) {
         if (!this.primaryCommand.getLabel().equals(labelLeft)) {
            this.removeCommand(this.primaryCommand);
            this.primaryCommand = new Command(labelLeft, Command.OK, 1);
            this.addCommand(this.primaryCommand);
         }
      } else if (labelLeft != null) {
         this.primaryCommand = new Command(labelLeft, Command.OK, 1);
         this.addCommand(this.primaryCommand);
      }

      if (this.secondaryCommand != null && labelRight != null) {
         if (!this.secondaryCommand.getLabel().equals(labelRight)) {
            this.removeCommand(this.secondaryCommand);
            this.secondaryCommand = new Command(labelRight, Command.EXIT, 1);
            this.addCommand(this.secondaryCommand);
         }
      } else if (labelRight != null) {
         this.secondaryCommand = new Command(labelRight, Command.EXIT, 1);
         this.addCommand(this.secondaryCommand);
      }

   }
}
