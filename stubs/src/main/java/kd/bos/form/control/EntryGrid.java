// Stand-in for the host platform.
package kd.bos.form.control;

import kd.bos.form.container.Container;

public class EntryGrid extends Container {
}
