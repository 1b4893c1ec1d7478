package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;

/**
 * Reports a failed request (AlertScreen.errorLog) through the page server: sent as an error
 * report with the user's added info, or, when the server named the url itself, sent again once
 * the session is set up anew.
 */
final class ErrorReporter implements CommandListener {
    /** 2 while a report waits to be sent, 0 once it is. */
    static int reportState = 0;
    static String info = "";

    static void report() {
        reportState = 0;
        Network.offlineRequest = AlertScreen.errorLog;
        Network.online = false;
        new Thread(THJava.app).start();
    }

    static void send() {
        if (reportState == 2 && AlertScreen.errorLog != null) {
            reportState = 0;
            THJava.sendCommand("<ER," + info + ">\r\n" + AlertScreen.errorLog);
            info = "";
        }
    }

    /** Asks for the user's words on the error; OK sends them with the report. */
    static void addInfo() {
        TextBox box = new TextBox("Add Info", info, 500, javax.microedition.lcdui.TextField.ANY);
        box.addCommand(new Command("OK", Command.OK, 1));
        box.addCommand(new Command("Cancel", Command.BACK, 2));
        box.setCommandListener(new ErrorReporter());
        THJava.editing = true;
        UiState.show(box);
    }

    public void commandAction(Command command, Displayable displayable) {
        THJava.editing = false;
        UiState.show(THJava.app.getPageCanvas());
        if (command.getCommandType() == Command.OK) {
            info = ((TextBox) displayable).getString();
            send();
        }
    }
}
