package unnamed;

/**
 * Reports a failed request (AlertScreen.errorLog) through the page server: sent as an error
 * report with the user's added info, or, when the server named the url itself, sent again once
 * the session is set up anew.
 */
final class ErrorReporter {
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
}
