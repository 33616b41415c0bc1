/*
 * Lists the two report kinds: GUGA reports return Gait, and RunUp reports return Run.
 */
package com.obvolor.app.obvolor.Data.Report;

public enum ReportType {
    Gait,
    Run
}
