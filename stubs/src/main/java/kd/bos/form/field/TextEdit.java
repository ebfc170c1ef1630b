// Stand-in for the host platform.
package kd.bos.form.field;

public class TextEdit extends FieldEdit {
}
