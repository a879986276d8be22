/*
 * Two scheduling modes, exact while idle and while idle, with no behaviour defined here.
 */
package app.media;

public enum ScheduleMode {
    EXACT_WHILE_IDLE,
    WHILE_IDLE
}
