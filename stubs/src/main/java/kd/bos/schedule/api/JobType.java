// Stand-in for the host platform.
package kd.bos.schedule.api;

public enum JobType {
    REALTIME
}
