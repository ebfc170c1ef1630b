/*
 * A unit of work that ThreadPoolService runs through doRun on a pool thread.
 */
package kd.epm.far.business.common.thread;

@FunctionalInterface
public interface IRunner {
    void doRun();
}
