package com.ea.monopoly;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

import unnamed.Display2;
import unnamed.GameCanvas;

/**
 * Owns the display and the single GameCanvas. The error alert and its text are public so the
 * canvas can set the message and then raise the alert.
 */
public class MonopolyMIDlet extends MIDlet implements CommandListener {
   private Display display;
   private GameCanvas canvas;
   public String errorText = "no error string set";
   public Alert errorAlert;

   public void startApp() {
      // A null display means this is the first start. Later calls come after a pause, and they
      // reshow the existing canvas rather than building a new one.
      if (this.display == null) {
         Display2.initPlatform();
         this.display = Display.getDisplay(this);
         this.canvas = new GameCanvas(this, this.display);
         this.display.setCurrent(this.canvas);
         this.canvas.startGame();
      } else if (this.canvas != null) {
         this.display = Display.getDisplay(this);
         // Setting the canvas again while it is still current makes MicroEmulator send it a late
         // hideNotify, which pauses the game again right after this resume.
         if (this.display.getCurrent() != this.canvas) {
            this.display.setCurrent(this.canvas);
         }
         GameCanvas.requestResume();
      }
   }

   public void pauseApp() {
      if (this.canvas != null) {
         GameCanvas.requestPause();
      }

   }

   /**
    * Saves and shuts the canvas down at most once, because the canvas is set to null afterwards.
    * It then ends the MIDlet whether or not the exit is unconditional.
    */
   public void destroyApp(boolean unconditional) {
      if (this.canvas != null) {
         GameCanvas.shutdown();
         this.canvas = null;
      }

      this.notifyDestroyed();
   }

   // Code 0 exits quietly; any other code shows an error alert that exits when dismissed.
   public final void showError(int code) {
      if (code != 0) {
         this.errorAlert = new Alert(new StringBuffer().append("Error (").append(code).append(")").toString(), new StringBuffer().append("Reboot your handset then restart the game. Error:").append(code).append(" ").append(this.errorText).toString(), null, AlertType.ERROR);
         // The alert stays up until it is dismissed, and
         // dismissing it reaches commandAction, which exits.
         this.errorAlert.setTimeout(Alert.FOREVER);
         this.errorAlert.setCommandListener(this);
         this.display.setCurrent(this.errorAlert);
      } else {
         this.destroyApp(false);
      }

   }

   public void commandAction(Command command, Displayable displayable) {
      if (displayable == this.errorAlert && command == Alert.DISMISS_COMMAND) {
         this.destroyApp(false);
      }

   }
}
