/*
 * Adapts a CTDoughnutChart XML element to POI's XDDFChartData, so a doughnut chart can be filled
 * through the same series API as other XDDF charts. Doughnut series use the pie series type
 * CTPieSer, and the inner Series class maps each hook of XDDFChartData.Series onto that element.
 * These hooks cover title text, data labels, shape properties, category and value sources, index,
 * order and data points. addSeries creates the XML series and adds its wrapper to the inherited
 * series list. setVaryColors and the Series setters create, update or remove child elements as
 * needed.
 */
package kd.epm.far.business.fidm.word.poi;

import java.util.List;

import org.apache.poi.xddf.usermodel.XDDFShapeProperties;
import org.apache.poi.xddf.usermodel.chart.XDDFChart;
import org.apache.poi.xddf.usermodel.chart.XDDFChartData;
import org.apache.poi.xddf.usermodel.chart.XDDFDataSource;
import org.apache.poi.xddf.usermodel.chart.XDDFNumericalDataSource;
import org.openxmlformats.schemas.drawingml.x2006.chart.CTAxDataSource;
import org.openxmlformats.schemas.drawingml.x2006.chart.CTDLbls;
import org.openxmlformats.schemas.drawingml.x2006.chart.CTDPt;
import org.openxmlformats.schemas.drawingml.x2006.chart.CTDoughnutChart;
import org.openxmlformats.schemas.drawingml.x2006.chart.CTNumDataSource;
import org.openxmlformats.schemas.drawingml.x2006.chart.CTPieSer;
import org.openxmlformats.schemas.drawingml.x2006.chart.CTSerTx;

/**
 * 圆环图数据（POI未提供圆环图的XDDF封装，按饼图方式实现，系列为CTPieSer）
 */
public class DoughnutChartData extends XDDFChartData {

    /**
     * The doughnut element that every series of this wrapper is added to and removed from.
     */
    private final CTDoughnutChart chart;

    public DoughnutChartData(XDDFChart parent, CTDoughnutChart chart) {
        super(parent);
        this.chart = chart;
    }

    @Override
    protected void removeCTSeries(int n) {
        // n is the position among this doughnut's ser children, not the chart-wide idx value.
        chart.removeSer(n);
    }

    @Override
    public void setVaryColors(Boolean varyColors) {
        // Null removes the element so the chart default applies; any other value updates the
        // existing element or adds a new one.
        if (varyColors == null) {
            if (chart.isSetVaryColors()) {
                chart.unsetVaryColors();
            }
        } else if (chart.isSetVaryColors()) {
            chart.getVaryColors().setVal(varyColors);
        } else {
            chart.addNewVaryColors().setVal(varyColors);
        }
    }

    @Override
    public XDDFChartData.Series addSeries(XDDFDataSource<?> category, XDDFNumericalDataSource<? extends Number> values) {
        // 系列序号在整个图表内唯一：取绘图区已有系列数
        long index = parent.getCTChart().getPlotArea()
                .selectPath("declare namespace c='http://schemas.openxmlformats.org/drawingml/2006/chart' .//c:ser").length;
        // The count covers every ser in the plot area, including other chart types, and is taken
        // before addNewSer. So with a bar chart of 2 series already present, this series gets idx
        // and order 2.
        CTPieSer ctSer = chart.addNewSer();
        // Empty cat and val elements are created now, so getAxDS and getNumDS return non-null for
        // later filling from the sources.
        ctSer.addNewCat();
        ctSer.addNewVal();
        ctSer.addNewIdx().setVal(index);
        ctSer.addNewOrder().setVal(index);
        Series added = new Series(ctSer, category, values);
        // Adds the wrapper to the inherited list that the base class works through.
        series.add(added);
        return added;
    }

    public class Series extends XDDFChartData.Series {
        private final CTPieSer series;

        protected Series(CTPieSer series, XDDFDataSource<?> category, XDDFNumericalDataSource<? extends Number> values) {
            super(category, values);
            this.series = series;
        }

        @Override
        protected CTSerTx getSeriesText() {
            // Creates tx on first access, so even reading the series text adds the element to the
            // XML.
            return series.isSetTx() ? series.getTx() : series.addNewTx();
        }

        @Override
        public void setShowLeaderLines(boolean showLeaderLines) {
            // Creates dLbls when missing and changes only the leader-line flag, leaving other
            // label settings as they are.
            CTDLbls lbls = series.isSetDLbls() ? series.getDLbls() : series.addNewDLbls();
            if (lbls.isSetShowLeaderLines()) {
                lbls.getShowLeaderLines().setVal(showLeaderLines);
            } else {
                lbls.addNewShowLeaderLines().setVal(showLeaderLines);
            }
        }

        @Override
        public XDDFShapeProperties getShapeProperties() {
            // Returns null instead of creating spPr, so reading never changes the XML.
            return series.isSetSpPr() ? new XDDFShapeProperties(series.getSpPr()) : null;
        }

        @Override
        public void setShapeProperties(XDDFShapeProperties properties) {
            if (properties == null) {
                if (series.isSetSpPr()) {
                    series.unsetSpPr();
                }
            } else if (series.isSetSpPr()) {
                series.setSpPr(properties.getXmlObject());
            } else {
                // When spPr is absent, a new element is added and filled with a copy of the given
                // XML.
                series.addNewSpPr().set(properties.getXmlObject());
            }
        }

        @Override
        protected CTAxDataSource getAxDS() {
            return series.getCat();
        }

        @Override
        protected CTNumDataSource getNumDS() {
            return series.getVal();
        }

        @Override
        protected void setIndex(long val) {
            // Relies on idx and order existing, which addSeries ensures for series it creates.
            series.getIdx().setVal(val);
        }

        @Override
        protected void setOrder(long val) {
            series.getOrder().setVal(val);
        }

        @Override
        protected List<CTDPt> getDPtList() {
            return series.getDPtList();
        }
    }
}
