// Stand-in for the host platform: the column keys of the data rows, in order.
package kd.bos.web.actions.export;

import java.util.List;

public class ExportWriterFormat {
    private final List<String> columns;

    public ExportWriterFormat(List<String> columns) { this.columns = columns; }

    public List<String> getColumns() { return columns; }
}
