/*
 * Keeps one static step that cycles 0, 1, 2 (ERROR, WARNING, SUCCESS) and back to 0.
 * getNextReportType only reads and logs it, and incrementReportType advances it.
 */
package com.obvolor.app.obvolor.applications.Helpers;

import com.obvolor.app.obvolor.applications.Utilities.Console;

public class DebugHelper {
    public static final int ERROR = 0;
    public static final int WARNING = 1;
    public static final int SUCCESS = 2;
    private static int step;

    public static int getNextReportType(){
        Console.log("DB_HELPER-> current step is: ", Integer.toString(step));
        return step;
    }

    public static void incrementReportType(){
        // At SUCCESS or above the step wraps to 0, so it stays within 0 to 2.
        if (step >= SUCCESS){
            step = 0;
        }else{
            step++;
        }
        Console.log("DB_HELPER-> next step set to: ", Integer.toString(step));
    }
}
