/*
 * Builds an .xlsx workbook holding one native chart drawn from a Diagram and the scheme's tables,
 * and returns the workbook's bytes. build creates the two sheets and an anchored chart, picks the
 * chart kind from the first series' SType, and sets up either the axes (value or category, ticks,
 * gridlines, zero minimum) or the pie/doughnut angles. It then hands each matching series to
 * writeSerieAndAddToChart, which writes the values into three columns of the data sheet and adds a
 * chart series whose sources are cell ranges over those columns. The header row and the data rows
 * are shared by all series, and each call returns the column offset the next one must use, so
 * series are written one after another before the chart is plotted.
 */
package inform.agent.schemes;

import java.awt.Color;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.function.ToIntFunction;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.util.CellRangeAddress;
import org.apache.poi.ss.util.CellReference;
import org.apache.poi.xddf.usermodel.PresetLineDash;
import org.apache.poi.xddf.usermodel.XDDFColor;
import org.apache.poi.xddf.usermodel.XDDFLineProperties;
import org.apache.poi.xddf.usermodel.XDDFNoFillProperties;
import org.apache.poi.xddf.usermodel.XDDFPresetLineDash;
import org.apache.poi.xddf.usermodel.XDDFShapeProperties;
import org.apache.poi.xddf.usermodel.XDDFSolidFillProperties;
import org.apache.poi.xddf.usermodel.chart.AxisCrossBetween;
import org.apache.poi.xddf.usermodel.chart.AxisCrosses;
import org.apache.poi.xddf.usermodel.chart.AxisPosition;
import org.apache.poi.xddf.usermodel.chart.AxisTickMark;
import org.apache.poi.xddf.usermodel.chart.BarDirection;
import org.apache.poi.xddf.usermodel.chart.ChartTypes;
import org.apache.poi.xddf.usermodel.chart.MarkerStyle;
import org.apache.poi.xddf.usermodel.chart.XDDFAreaChartData;
import org.apache.poi.xddf.usermodel.chart.XDDFBarChartData;
import org.apache.poi.xddf.usermodel.chart.XDDFCategoryAxis;
import org.apache.poi.xddf.usermodel.chart.XDDFChartAxis;
import org.apache.poi.xddf.usermodel.chart.XDDFChartData;
import org.apache.poi.xddf.usermodel.chart.XDDFDataPoint;
import org.apache.poi.xddf.usermodel.chart.XDDFDataSource;
import org.apache.poi.xddf.usermodel.chart.XDDFDataSourcesFactory;
import org.apache.poi.xddf.usermodel.chart.XDDFDoughnutChartData;
import org.apache.poi.xddf.usermodel.chart.XDDFLineChartData;
import org.apache.poi.xddf.usermodel.chart.XDDFNumericalDataSource;
import org.apache.poi.xddf.usermodel.chart.XDDFPieChartData;
import org.apache.poi.xddf.usermodel.chart.XDDFScatterChartData;
import org.apache.poi.xddf.usermodel.chart.XDDFValueAxis;
import org.apache.poi.xssf.usermodel.XSSFChart;
import org.apache.poi.xssf.usermodel.XSSFClientAnchor;
import org.apache.poi.xssf.usermodel.XSSFDrawing;
import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.openxmlformats.schemas.drawingml.x2006.chart.CTMarker;
import org.openxmlformats.schemas.drawingml.x2006.main.CTShapeProperties;
import org.openxmlformats.schemas.drawingml.x2006.spreadsheetDrawing.CTGraphicalObjectFrame;

/**
 * Converts a domain {@link Diagram} into a native Excel OOXML chart (.xlsx).
 *
 * <p>Layout in the generated workbook:
 * <ul>
 *   <li>Sheet 0 — "Chart" — contains the drawing/chart anchored to the chart area.</li>
 *   <li>Sheet 1 — "Data"  — all series data, written as columns; chart refers to it with cell ranges.</li>
 * </ul>
 *
 * <p>SType values used (see {@code Diagram.Serie}):
 * LINE=1, AREA=2, XY=3, BAR=4, HORIZONTAL_BAR=5, REGRESION=6, PIE=7, DOUGHNUT=8.
 */
public class XlsxBuilder {

    // Slice colors for PIE/DOUGHNUT charts, packed as 0xRRGGBBAA.
    private static final int[] PIE_PALETTE = {-2171392, -1040449792, -1912622080, -236483840, -1646461184, -6178816,
            -940414464, -17347072, 1654774528, -128209152, 1237922816, -70743040, 526892032, -289603840, 1855812352,
            -1098303488, 557413888, -910098688, -1987421952, -1871942656, -816030720, 2088487680, 658913024};

    // Excel default column width / row height. Used to turn the diagram's SideX/SideY into
    // whole columns/rows for the chart anchor.
    private static final double DEFAULT_COL_WIDTH_MM = 16.93333333333333;
    /**
     * At 16.93 mm per column and 5.29 mm per row, a square chart needs about 3.2 rows for every
     * column.
     */
    private static final double DEFAULT_ROW_HEIGHT_MM = 5.291666666666667;

    // Offset of each doughnut slice from the center along its own bisector, leaving a small
    // gap between neighbouring slices.
    private static final Long DOUGHNUT_SEGMENT_GAP_EXPLOSION = 3L;

    // Width of the slice border on doughnut charts. POI's XDDFLineProperties.setWidth takes points.
    private static final double DOUGHNUT_BORDER_WIDTH_PT = 1.5;

    // Target number of major ticks per axis. The step is always derived automatically
    // from the data range so the gridlines stay evenly spaced.
    private static final double TARGET_MAJOR_TICKS = 5;
    // Number of minor units per major unit.
    private static final double MINOR_TICKS_PER_MAJOR = 4;

    /**
     * Builds a native xlsx chart from the diagram's series and returns the binary data.
     *
     * @param diagram       diagram with series and axes metadata
     * @param scheme        contains the diagTables (actual data rows)
     * @return byte array of the generated xlsx
     */
    public static byte[] build(Diagram diagram, Scheme scheme) {
        // Both resources are closed on every return path, including the early returns for an empty
        // or unmapped series list.
        try (XSSFWorkbook workbook = new XSSFWorkbook();
             ByteArrayOutputStream bos = new ByteArrayOutputStream()) {

            // The helper returns the data sheet first even though the chart sheet is created
            // first, so the indices here must match its return order.
            XSSFSheet[] sheets = newDataAndChartSheets(workbook);
            XSSFSheet dataSheet = sheets[0];
            XSSFSheet chartSheet = sheets[1];

            // The drawing anchor is built in whole columns/rows, and the oleSize is set to
            // the same cell range.
            int chartCols = Math.max(1, (int) Math.round(diagram.SideX / DEFAULT_COL_WIDTH_MM));
            // Example: SideX 100 mm gives 100 / 16.93 ≈ 5.9, rounded to 6 columns, and SideY 80 mm
            // gives 80 / 5.29 ≈ 15.1, rounded to 15 rows. The max with 1 keeps a tiny or zero size
            // from giving an empty anchor.
            int chartRows = Math.max(1, (int) Math.round(diagram.SideY / DEFAULT_ROW_HEIGHT_MM));
            // Continuing the example, 6 columns and 15 rows give column index 5, letter F, so the
            // reference is "A1:F15", covering the same cells as the drawing anchor.
            String oleSizeRef = "A1:" + CellReference.convertNumToColString(chartCols - 1) + chartRows;
            // The title is only set when it is visible and has text.
            boolean showTitle = diagram.title != null && diagram.title.isVisible()
                    && diagram.title.getText() != null && !diagram.title.getText().isEmpty();
            // A null title makes newChart skip the title entirely, so a hidden or empty diagram
            // title leaves the chart untitled.
            XSSFChart chart = newChart(chartSheet, showTitle ? diagram.title.getText() : null, chartCols, chartRows);

            // With no series the chart stays on the sheet with no data, but the ole size is still
            // added before writing so every returned workbook carries it.
            if (diagram.SeriesList == null || diagram.SeriesList.isEmpty()) {
            	workbook.getCTWorkbook().addNewOleSize().setRef(oleSizeRef);
                workbook.write(bos);
                return bos.toByteArray();
            }

            // All series in a diagram share the same type — take it from the first one.
            Diagram.Serie firstSerie = diagram.SeriesList.get(0);
            // Only the first series' SType decides the chart kind; series of any other type are
            // skipped in the loop further down.
            ChartTypes chartType = mapChartType(firstSerie.SType);
            // An SType outside 1–8 maps to null, and the workbook is returned with an empty chart,
            // just as for an empty series list.
            if (chartType == null) {
                workbook.getCTWorkbook().addNewOleSize().setRef(oleSizeRef);
                workbook.write(bos);
                return bos.toByteArray();
            }

            // classify
            boolean isPieLike = (chartType == ChartTypes.PIE || chartType == ChartTypes.DOUGHNUT);
            boolean isDoughnut = (chartType == ChartTypes.DOUGHNUT);
            boolean isLine = (chartType == ChartTypes.LINE);
            // Types 1 and 6 both map to LINE, so the raw SType is needed to tell a plain line
            // (square markers) from a regression line (no markers).
            boolean isRegularLine = (firstSerie.SType == Diagram.Serie.SERIE_TYPE_LINE);
            boolean isArea = (chartType == ChartTypes.AREA);
            boolean isScatter = (chartType == ChartTypes.SCATTER);
            // Types 4 and 5 both map to BAR, so only the raw SType tells the horizontal bar apart.
            boolean isHorizontalBar = (firstSerie.SType == Diagram.Serie.SERIE_TYPE_HBAR);

            // Resolve the diagram's own axes: [0] is the horizontal one, [1] the vertical one.
            ArrayList<DiagramAxis> axisList = diagram.axisList;
            DiagramAxis bottomAxisCfg = axisList.isEmpty() ? null : axisList.get(0);
            DiagramAxis leftAxisCfg = axisList.size() > 1 ? axisList.get(1) : null;
            // A missing axis entry counts as visible, while gridlines below are drawn only when an
            // entry exists and asks for them.
            boolean bottomAxisVisible = (bottomAxisCfg == null) || isAxisVisible(bottomAxisCfg);
            boolean leftAxisVisible = (leftAxisCfg == null) || isAxisVisible(leftAxisCfg);
            boolean drawVerticalGrid = bottomAxisCfg != null && bottomAxisCfg.isGridVis();
            boolean drawHorizontalGrid = leftAxisCfg != null && leftAxisCfg.isGridVis();

            List<DiagramTable> tables = scheme.diagTables;
            XDDFChartData data = null;
            XDDFChartData areaMarkerData = null;
            // Pie and doughnut charts have no axes, so their data is created with null axes and
            // only the start angle (and hole size for a doughnut) is set.
            if (isPieLike) {
                int firstSliceAngle = computeFirstSliceAngle(firstSerie);
                data = chart.createData(chartType, null, null);
                if (data instanceof XDDFPieChartData pieData) {
                    pieData.setFirstSliceAngle(firstSliceAngle);
                }
                if (data instanceof XDDFDoughnutChartData doughnutData) {
                    // The hole size is a percentage of the outer diameter, so 70 leaves a ring
                    // three tenths of the radius thick.
                    doughnutData.setHoleSize(70);
                    doughnutData.setFirstSliceAngle(firstSliceAngle);
                }
            } else {
                // Scatter plots numbers on both axes, so both are value axes and each gets its own
                // tick spacing from the X and the Y columns respectively.
                if (isScatter) {
                    XDDFValueAxis bottomAxis = chart.createValueAxis(AxisPosition.BOTTOM);
                    XDDFValueAxis leftAxis = chart.createValueAxis(AxisPosition.LEFT);
                    // With AUTO_ZERO the vertical axis crosses the horizontal one at value 0 when
                    // 0 lies in its range.
                    leftAxis.setCrosses(AxisCrosses.AUTO_ZERO);
                    bottomAxis.setVisible(bottomAxisVisible);
                    leftAxis.setVisible(leftAxisVisible);
                    bottomAxis.setMajorTickMark(AxisTickMark.OUT);
                    leftAxis.setMajorTickMark(AxisTickMark.OUT);
                    if (drawHorizontalGrid) styleGridLine(leftAxis.getOrAddMajorGridProperties());
                    if (drawVerticalGrid) styleGridLine(bottomAxis.getOrAddMajorGridProperties());
                    applyZeroAxisMinimum(bottomAxis, bottomAxisCfg);
                    applyZeroAxisMinimum(leftAxis, leftAxisCfg);
                    applyMinorTicks(bottomAxis, computeValueRange(diagram.SeriesList, firstSerie.SType, tables,
                            s -> s.XFieldIndex), bottomAxisCfg);
                    applyMinorTicks(leftAxis, computeValueRange(diagram.SeriesList, firstSerie.SType, tables,
                            s -> s.YFieldIndex), leftAxisCfg);
                    data = chart.createData(chartType, bottomAxis, leftAxis);
                } else if (isHorizontalBar) {
                    // A horizontal bar is the transposition of a vertical one: categories run
                    // along the LEFT axis and the values along the BOTTOM one.
                    XDDFCategoryAxis leftAxis = chart.createCategoryAxis(AxisPosition.LEFT);
                    XDDFValueAxis bottomAxis = chart.createValueAxis(AxisPosition.BOTTOM);
                    bottomAxis.setCrosses(AxisCrosses.AUTO_ZERO);
                    bottomAxis.setCrossBetween(AxisCrossBetween.BETWEEN);
                    leftAxis.setVisible(leftAxisVisible);
                    bottomAxis.setVisible(bottomAxisVisible);
                    leftAxis.setMajorTickMark(AxisTickMark.OUT);
                    bottomAxis.setMajorTickMark(AxisTickMark.OUT);
                    leftAxis.setMinorTickMark(AxisTickMark.OUT);
                    if (drawHorizontalGrid) styleGridLine(leftAxis.getOrAddMajorGridProperties());
                    if (drawVerticalGrid) styleGridLine(bottomAxis.getOrAddMajorGridProperties());
                    applyZeroAxisMinimum(bottomAxis, bottomAxisCfg);
                    // The left axis here is a category axis, so applyZeroAxisMinimum returns
                    // without changing it.
                    applyZeroAxisMinimum(leftAxis, leftAxisCfg);
                    // the values (Y) are plotted on the BOTTOM axis
                    applyMinorTicks(bottomAxis, computeValueRange(diagram.SeriesList, firstSerie.SType, tables,
                            s -> s.YFieldIndex), bottomAxisCfg);
                    // createData takes the category axis first and the value axis second, so the
                    // left axis comes first here even though it is drawn vertically.
                    data = chart.createData(chartType, leftAxis, bottomAxis);
                } else {
                    // Line, area and vertical bar charts put categories along the bottom and
                    // values up the left axis.
                    XDDFCategoryAxis bottomAxis = chart.createCategoryAxis(AxisPosition.BOTTOM);
                    XDDFValueAxis leftAxis = chart.createValueAxis(AxisPosition.LEFT);
                    leftAxis.setCrosses(AxisCrosses.AUTO_ZERO);
                    leftAxis.setCrossBetween(AxisCrossBetween.BETWEEN);
                    bottomAxis.setVisible(bottomAxisVisible);
                    leftAxis.setVisible(leftAxisVisible);
                    bottomAxis.setMajorTickMark(AxisTickMark.OUT);
                    leftAxis.setMajorTickMark(AxisTickMark.OUT);
                    bottomAxis.setMinorTickMark(AxisTickMark.OUT);

                    if (drawHorizontalGrid) styleGridLine(leftAxis.getOrAddMajorGridProperties());
                    if (drawVerticalGrid) styleGridLine(bottomAxis.getOrAddMajorGridProperties());
                    // The bottom axis is a category axis, so this call has no effect; only the
                    // left value axis can be started at 0.
                    applyZeroAxisMinimum(bottomAxis, bottomAxisCfg);
                    applyZeroAxisMinimum(leftAxis, leftAxisCfg);
                    applyMinorTicks(leftAxis, computeValueRange(diagram.SeriesList, firstSerie.SType, tables,
                            s -> s.YFieldIndex), leftAxisCfg);
                    data = chart.createData(chartType, bottomAxis, leftAxis);
                    // Area charts get a second LINE chart on the same axes, used only to draw
                    // square markers at the data points (see addAreaVertexMarkers).
                    if (isArea) {
                        // This marker chart shares the same axes object as the area data, so its
                        // points fall exactly on the area's vertices.
                        areaMarkerData = chart.createData(ChartTypes.LINE, bottomAxis, leftAxis);
                    }
                }

                // for bars, set the direction (horizontal or vertical)
                if (data instanceof XDDFBarChartData) {
                    ((XDDFBarChartData) data).setBarDirection(isHorizontalBar ? BarDirection.BAR : BarDirection.COL);
                }
            }

            // Add every series of the chart's type to the "Data" sheet and the chart.
            int colOffset = 0;
            // colOffset advances by three only for series that were written, so skipped series
            // leave no empty column groups behind.
            for (Diagram.Serie serie : diagram.SeriesList) {
                // A series whose type differs from the first one is left out, because a single
                // chart data object holds only one chart kind.
                if (serie.SType != firstSerie.SType) continue;
                DiagramTable table = findById(tables, serie.TableId);
                // A series that names a table ID not present in the scheme is skipped silently.
                if (table == null) continue;
                colOffset = writeSerieAndAddToChart(dataSheet, data, table, serie, isScatter, isPieLike, isDoughnut,
                        isLine, isRegularLine, isArea, areaMarkerData, colOffset);
            }

            // plot writes the series set up above into the chart XML, so all addSeries calls must
            // happen before it.
            chart.plot(data);
            if (areaMarkerData != null) {
                // The marker data is plotted as a second chart on the same plot area, after the
                // area data.
                chart.plot(areaMarkerData);
            }
            workbook.getCTWorkbook().addNewOleSize().setRef(oleSizeRef);
            workbook.write(bos);
            return bos.toByteArray();

        } catch(IOException e) {
        	// IOException from writing is rethrown unchecked, so callers of build see no checked
        	// exception.
        	throw new RuntimeException(e);
        }
    }

    private static boolean isAxisVisible(DiagramAxis axis) {
        // Wraps the axis flag so that all visibility decisions in build go through one place.
        return axis.isVisible();
    }

    /**
     * Honors a diagram axis {@code zeroAxisVis} flag by starting the value axis at 0.
     * Category axes are left unchanged.
     */
    private static void applyZeroAxisMinimum(XDDFChartAxis axis, DiagramAxis diagramAxis) {
        // Only value axes take a minimum here; a null config or a category axis returns without
        // change.
        if (diagramAxis == null || !diagramAxis.isZeroAxisVis() || !(axis instanceof XDDFValueAxis)) {
            return;
        }
        axis.setMinimum(0d);
    }

    /**
     * Scans the numeric column selected by {@code fieldIndex} across all series of the given type
     * and returns its {min, max}, or null if there is no data.
     */
    private static double[] computeValueRange(List<Diagram.Serie> series, byte matchType, List<DiagramTable> tables, ToIntFunction<Diagram.Serie> fieldIndex) {
        // Starting at the infinities means the first value read always becomes both min and max.
        double min = Double.POSITIVE_INFINITY;
        double max = Double.NEGATIVE_INFINITY;
        for (Diagram.Serie serie : series) {
            // Only series of the chart's type count, matching the series that the loop in build
            // actually writes.
            if (serie.SType != matchType) continue;
            DiagramTable table = findById(tables, serie.TableId);
            if (table == null) continue;
            for (double v : extractNumbers(table, fieldIndex.applyAsInt(serie))) {
                if (v < min) min = v;
                if (v > max) max = v;
            }
        }
        // If no values were read, min is still +∞ and max −∞, so min > max signals "no data" and
        // null is returned.
        return min > max ? null : new double[]{min, max};
    }

    /**
     * Sets the major and minor units of a value axis from the plotted value range (extended to
     * include 0 when the diagram axis has {@code zeroAxisVis}) and turns on minor tick marks.
     * The major unit is chosen by {@link #niceStep(double)} targeting {@link #TARGET_MAJOR_TICKS}
     * intervals; the minor unit divides it by {@link #MINOR_TICKS_PER_MAJOR}.
     *
     * @param rawRange the plotted {min, max}, or null when the axis has no data
     */
    private static void applyMinorTicks(XDDFValueAxis axis, double[] rawRange, DiagramAxis diagramAxis) {
        if (rawRange == null) return;
        // A zero-based axis stretches the range to include 0, so the ticks are computed over the
        // span the axis will really show.
        boolean zeroBased = diagramAxis != null && diagramAxis.isZeroAxisVis();
        double min = zeroBased ? Math.min(0d, rawRange[0]) : rawRange[0];
        double max = zeroBased ? Math.max(0d, rawRange[1]) : rawRange[1];
        // A single value or all-equal values give a zero span, and the axis is left on Excel's
        // automatic units.
        if (max <= min) return;

        // Example: values 12 to 47 on a zero-based axis give the range 0..47, a rough step of 47 /
        // 5 = 9.4, a major unit of 10 and a minor unit of 10 / 4 = 2.5.
        double majorUnit = niceStep((max - min) / TARGET_MAJOR_TICKS);
        if (majorUnit <= 0) return;

        axis.setMajorUnit(majorUnit);
        axis.setMinorUnit(majorUnit / MINOR_TICKS_PER_MAJOR);
        axis.setMinorTickMark(AxisTickMark.OUT);
    }

    /**
     * Rounds a rough tick step to a "nice" value of the form 1·10ⁿ, 2·10ⁿ, 5·10ⁿ or 10·10ⁿ.
     */
    private static double niceStep(double roughStep) {
        // The exponent is the power of ten of the step's leading digit; for 0.23, log10 gives
        // about −0.64, whose floor is −1.
        double exponent = Math.floor(Math.log10(roughStep));
        // fraction always lies in [1, 10); for 0.23 it is 0.23 / 0.1 = 2.3.
        double fraction = roughStep / Math.pow(10, exponent);
        double niceFraction;
        // The thresholds round to the nearest of 1, 2, 5 and 10, so 2.3 becomes 2 and the step
        // 0.2, while 9.4 becomes 10.
        if (fraction < 1.5) niceFraction = 1;
        else if (fraction < 3) niceFraction = 2;
        else if (fraction < 7) niceFraction = 5;
        else niceFraction = 10;
        // A caller must pass a positive step; applyMinorTicks ensures this by returning early when
        // max <= min.
        return niceFraction * Math.pow(10, exponent);
    }

    /**
     * Draws a gridline as a dashed gray line.
     */
    private static void styleGridLine(XDDFShapeProperties gridProperties) {
        // Each call builds its own line properties, so every gridline set gets a fresh object.
        XDDFLineProperties line = new XDDFLineProperties(
                new XDDFSolidFillProperties(toXDDFColor(Color.GRAY)));
        line.setPresetDash(new XDDFPresetLineDash(PresetLineDash.DASH));
        gridProperties.setLineProperties(line);
    }

    /**
     * Converts {@code Serie.angleTurn} into the pie's {@code firstSliceAngle}
     * ({@code 90 - angleTurn}), normalized into the {@code [0, 360)} range.
     */
    private static int computeFirstSliceAngle(Diagram.Serie firstSerie) {
        // Example: angleTurn 120 gives 90 − 120 = −30.
        int angle = 90 - firstSerie.angleTurn;
        // Java's % keeps the sign of the dividend, so −30 % 360 is −30; adding 360 and taking %
        // 360 again gives 330. Likewise angleTurn 450 gives −360 and then 0.
        return ((angle % 360) + 360) % 360;
    }

    // ── helpers ────────────────────────────────────────────────────────────

    private static DiagramTable findById(List<DiagramTable> tables, double id) {
        // Uses exact equality on a double ID; the first table that matches wins, and an empty list
        // gives null.
        for (DiagramTable t : tables) {
            if (t.ID == id) return t;
        }
        return null;
    }

    /**
     * Creates a {@code "Chart"} sheet (first) that will hold the drawing, and a {@code "Data"}
     * sheet (second) holding the series data the chart references by cell range. Gridlines and
     * row/column headings are turned off on the chart sheet so only the chart is drawn.
     *
     * @return {@code [dataSheet, chartSheet]}
     */
    private static XSSFSheet[] newDataAndChartSheets(XSSFWorkbook workbook) {
        // Sheets are created in this order, so "Chart" is the first sheet of the workbook and
        // "Data" the second.
        XSSFSheet chartSheet = workbook.createSheet("Chart");
        XSSFSheet dataSheet = workbook.createSheet("Data");
        
        // Hiding gridlines and headings leaves only the drawing visible on the chart sheet.
        chartSheet.setDisplayGridlines(false);
        chartSheet.setDisplayRowColHeadings(false);
        return new XSSFSheet[] { dataSheet, chartSheet };
    }

    /**
     * Creates the anchored drawing and chart on the given sheet, with no title when {@code title}
     * is null or empty, and with chart-frame resizing locked.
     */
    private static XSSFChart newChart(XSSFSheet chartSheet, String title, int cols, int rows) {
        XSSFDrawing drawing = chartSheet.createDrawingPatriarch();
        // The anchor runs from the top-left of cell A1 to the top-left of column cols and row
        // rows, with zero offsets, so it covers exactly cols × rows whole cells.
        XSSFClientAnchor anchor = drawing.createAnchor(0, 0, 0, 0, 0, 0, cols, rows);
        XSSFChart chart = drawing.createChart(anchor);
        
        if (title != null && !title.isEmpty()) {
        	// setTitleOverlay(false) keeps the title out of the plot area, so the plot shrinks to
        	// make room for it.
        	chart.setTitleText(title);
            chart.setTitleOverlay(false);
        }
        
        // The graphic frame of the chart just created is in the last two-cell anchor.
        CTGraphicalObjectFrame frame = drawing.getCTDrawing().
        		getTwoCellAnchorArray(drawing.getCTDrawing().sizeOfTwoCellAnchorArray() - 1).getGraphicFrame();
        // Lock the chart frame against resizing.
        frame.getNvGraphicFramePr().getCNvGraphicFramePr().addNewGraphicFrameLocks().setNoResize(true);
        
        return chart;
    }

    private static XDDFColor paletteColor(int index) {
        // The modulo reuses the palette cyclically once a pie has more slices than the palette has
        // colors.
        int packed = PIE_PALETTE[index % PIE_PALETTE.length];
        // The palette constants are 0xRRGGBBAA; XDDFColor.from only takes RGB, so the
        // alpha byte is dropped.
        byte r = (byte) ((packed >>> 24) & 0xFF);
        byte g = (byte) ((packed >>> 16) & 0xFF);
        byte b = (byte) ((packed >>> 8) & 0xFF);
        return XDDFColor.from(new byte[]{r, g, b});
    }

    /**
     * Assigns one palette color per data point and, when the series has a border color, draws
     * that color as the line around each slice.
     *
     * @param isDoughnut when true, the border is {@link #DOUGHNUT_BORDER_WIDTH_PT} wide and each
     *                   slice is exploded by {@link #DOUGHNUT_SEGMENT_GAP_EXPLOSION}
     */
    private static void applyPaletteColors(XDDFChartData.Series series, int pointCount, Color borderColor, boolean isDoughnut) {
        // A null border color means no line properties are set, so slice outlines stay at the
        // chart default.
        XDDFLineProperties border = borderColor != null
                ? new XDDFLineProperties(new XDDFSolidFillProperties(toXDDFColor(borderColor))) : null;
        if (border != null && isDoughnut) {
            // The same border object is set on every point, so its width applies to all slices.
            border.setWidth(DOUGHNUT_BORDER_WIDTH_PT);
        }
        for (int i = 0; i < pointCount; i++) {
            XDDFDataPoint point = series.getDataPoint(i);
            // Colors are taken in reverse order, matching the reversed data rows.
            point.setFillProperties(new XDDFSolidFillProperties(paletteColor(pointCount - 1 - i)));
            if (border != null) {
                point.setLineProperties(border);
            }
            // Explosion is set only for doughnuts; pie slices stay together.
            if (isDoughnut) {
                // Push this slice outward from the center along its own bisector.
                point.setExplosion(DOUGHNUT_SEGMENT_GAP_EXPLOSION);
            }
        }
    }

    private static XDDFColor toXDDFColor(Color color) {
        // Only the red, green and blue parts are used, so the Color's alpha is ignored.
        return XDDFColor.from(new byte[]{
                (byte) color.getRed(),
                (byte) color.getGreen(),
                (byte) color.getBlue()});
    }

    /**
     * Writes data for a series onto dataSheet and adds it to the chart.
     *
     * <p>Layout on the data sheet for each series (starting at {@code colOffset}):
     * <pre>
     *   col colOffset   : category labels / X values
     *   col colOffset+1 : Y values
     *   col colOffset+2 : spacer
     * </pre>
     * Row 0 contains headers; data starts at row 1.
     *
     * @return the next free column offset (colOffset + 3)
     */
    private static int writeSerieAndAddToChart(XSSFSheet dataSheet, XDDFChartData data, DiagramTable table, Diagram.Serie serie, boolean isScatter, boolean isPieLike, boolean isDoughnut, boolean isLine, boolean isRegularLine, boolean isArea, XDDFChartData areaMarkerData, int colOffset) {

        // Column col0 holds categories or X values, col1 the values; the third column of the group
        // stays empty.
        int col0 = colOffset;
        int col1 = colOffset + 1;

        // Ensure header row exists.
        XSSFRow hRow = dataSheet.getRow(0);
        // The header row is shared by all series, so it is created only by the first call and
        // reused by later ones.
        if (hRow == null) {
            hRow = dataSheet.createRow(0);
        }

        if (isScatter) {
            // XY series: both X and Y numeric.
            double[] xs = extractNumbers(table, serie.XFieldIndex);
            double[] ys = extractNumbers(table, serie.YFieldIndex);
            // If X and Y columns differ in length, the extra values of the longer one are left
            // out.
            int rows = Math.min(xs.length, ys.length);

            // header cells
            hRow.createCell(col0).setCellValue(table.Columns.get(serie.XFieldIndex).Name);
            hRow.createCell(col1).setCellValue(table.Columns.get(serie.YFieldIndex).Name);

            // data cells
            for (int i = 0; i < rows; i++) {
                // Data rows are also shared across series; a later series adds cells to rows an
                // earlier one created, and creates new rows only past their end.
                XSSFRow r = dataSheet.getRow(i + 1);
                if (r == null) r = dataSheet.createRow(i + 1);
                r.createCell(col0).setCellValue(xs[i]);
                r.createCell(col1).setCellValue(ys[i]);
            }

            // Build POI data sources pointing at this serie's columns.
            XDDFNumericalDataSource<Double> xSrc = XDDFDataSourcesFactory.fromNumericCellRange(
                    dataSheet, new CellRangeAddress(1, rows, col0, col0));
            XDDFNumericalDataSource<Double> ySrc = XDDFDataSourcesFactory.fromNumericCellRange(
                    dataSheet, new CellRangeAddress(1, rows, col1, col1));

            XDDFChartData.Series yseries = data.addSeries(xSrc, ySrc);
            // Scatter series are always titled by the Y column's name, without the fallback used
            // for category series.
            yseries.setTitle(table.Columns.get(serie.YFieldIndex).Name, null);

            // Markers only, no connecting lines.
            if (yseries instanceof XDDFScatterChartData.Series ss) {
                ss.setSmooth(false);
                ss.setMarkerStyle(MarkerStyle.SQUARE);
                ss.setMarkerSize((short) 7);
                // A line with no fill hides the connecting segments, leaving only the markers.
                ss.setLineProperties(new XDDFLineProperties(new XDDFNoFillProperties()));
                // The point color comes from the marker's own fill.
                applySquareMarkerColor(ss.getCTScatterSer().getMarker(), serie.color);
            }

        } else {
            // Category series or pie: col0 = X labels (String), col1 = Y values.
            // For pie-like charts with XFieldIndex 0, the X field holds the values.
            int valueIdx = (isPieLike && serie.XFieldIndex == 0) ? serie.XFieldIndex : serie.YFieldIndex;

            String[] labels = extractStrings(table, serie.StrFieldIndex);
            double[] values = extractNumbers(table, valueIdx);
            // Labels and values are cut to the shorter of the two columns so each row has both.
            int rows = Math.min(labels.length, values.length);

            // Pie/doughnut rows are written to the data sheet in reverse order.
            if (isPieLike) {
                // Only the first rows entries are swapped, so both arrays are reversed over the
                // same span and stay paired.
                reverse(labels, rows);
                reverse(values, rows);
            }

            // Header cells take the label column's and the value column's names.
            hRow.createCell(col0).setCellValue(table.Columns.get(serie.StrFieldIndex).Name);
            hRow.createCell(col1).setCellValue(table.Columns.get(valueIdx).Name);

            for (int i = 0; i < rows; i++) {
                XSSFRow r = dataSheet.getRow(i + 1);
                if (r == null) r = dataSheet.createRow(i + 1);
                r.createCell(col0).setCellValue(labels[i]);
                r.createCell(col1).setCellValue(values[i]);
            }

            XDDFDataSource<String> categoryData =
                    XDDFDataSourcesFactory.fromStringCellRange(
                            dataSheet, new CellRangeAddress(1, rows, col0, col0));
            XDDFNumericalDataSource<Double> valueData =
                    XDDFDataSourcesFactory.fromNumericCellRange(
                            dataSheet, new CellRangeAddress(1, rows, col1, col1));

            // Each series reads its categories and values from its own two columns on the data
            // sheet.
            XDDFChartData.Series rSeries = data.addSeries(categoryData, valueData);

            // When the value column has no name, the table's name titles the series instead.
            String seriesTitle = table.Columns.get(valueIdx).Name != null
                    ? table.Columns.get(valueIdx).Name : table.Name;
            rSeries.setTitle(seriesTitle, null);

            // Line series: straight segments, drawn in the series color when it is set.
            if (rSeries instanceof XDDFLineChartData.Series ls) {
            	ls.setSmooth(false);
            	
                // Regression lines (type 6) also get the series color, as they map to LINE as
                // well.
                if (isLine && serie.color != null) {
                    rSeries.setLineProperties(new XDDFLineProperties(new XDDFSolidFillProperties(toXDDFColor(serie.color))));
                }
            	
                // Regular Line Series are expected to have square markers, with a proper fill color
                if (isRegularLine) {
                	ls.setMarkerStyle(MarkerStyle.SQUARE);
                    ls.setMarkerSize((short) 7);
                    // The marker fill follows the series color, or stays unfilled when there is
                    // none.
                    applySquareMarkerColor(ls.getCTLineSer().getMarker(), serie.color);
                } else {
                    ls.setMarkerStyle(MarkerStyle.NONE);
                }
            }

            // Bar series: fill in the series color.
            if (rSeries instanceof XDDFBarChartData.Series && serie.color != null) {
                // Without a series color, bar fill is left to the chart default.
                rSeries.setFillProperties(new XDDFSolidFillProperties(toXDDFColor(serie.color)));
            }

            // Area series: fill in the series color to show a filled area
            if (rSeries instanceof XDDFAreaChartData.Series && serie.color != null) {
                rSeries.setFillProperties(new XDDFSolidFillProperties(toXDDFColor(serie.color)));
            }

            // Pie/doughnut need one color per slice rather than a single series color.
            if (isPieLike) {
                // Pie and doughnut slices take per-point palette colors, so serie.color is not
                // used for them.
                applyPaletteColors(rSeries, rows, serie.borderColor, isDoughnut);
            }

            // Add square markers at the area's data points.
            if (isArea && areaMarkerData != null) {
                // areaMarkerData is only non-null for area charts, created in build with the same
                // axes.
                addAreaVertexMarkers(areaMarkerData, categoryData, valueData, serie);
            }
        }

        // Each series uses three columns, so with three series the groups start at columns 0, 3
        // and 6.
        return colOffset + 3;
    }

    /**
     * Adds the Area series data to {@code markerData} as a line series with no line and square
     * markers filled in the series color, so every data point shows as a vertex marker.
     */
    private static void addAreaVertexMarkers(XDDFChartData markerData, XDDFDataSource<String> categoryData, XDDFNumericalDataSource<Double> valueData, Diagram.Serie serie) {
        // The marker series reads the very same cell ranges as the area series, so both always
        // show the same points.
        XDDFChartData.Series marks = markerData.addSeries(categoryData, valueData);
        // Returns without styling if markerData is not a line chart; build always creates it as
        // LINE.
        if (!(marks instanceof XDDFLineChartData.Series ms)) {
            return;
        }
        ms.setSmooth(false);
        ms.setMarkerStyle(MarkerStyle.SQUARE);
        ms.setMarkerSize((short) 7);
        // A no-fill line hides the connecting segments, so only the square markers show over the
        // area.
        ms.setLineProperties(new XDDFLineProperties(new XDDFNoFillProperties()));
        applySquareMarkerColor(ms.getCTLineSer().getMarker(), serie.color);
    }

    /**
     * Sets a black outline and the given fill on a series marker; with no fill color the
     * marker gets no fill.
     */
    private static void applySquareMarkerColor(CTMarker marker, Color fillColor) {
        // Reuses the marker's shape properties when present, so calling this twice on a marker
        // changes one element rather than adding a second.
        CTShapeProperties ctSpPr = marker.isSetSpPr() ? marker.getSpPr() : marker.addNewSpPr();
        XDDFShapeProperties markerProps = new XDDFShapeProperties(ctSpPr);
        markerProps.setFillProperties(fillColor != null
                ? new XDDFSolidFillProperties(toXDDFColor(fillColor)) : new XDDFNoFillProperties());
        // The outline is always black, whatever the fill color.
        markerProps.setLineProperties(new XDDFLineProperties(
                new XDDFSolidFillProperties(toXDDFColor(Color.BLACK))));
    }

    private static void reverse(String[] values, int count) {
        // Only the first count entries are reversed; a count of 0 or 1 leaves the array unchanged.
        for (int i = 0, j = count - 1; i < j; i++, j--) {
            String tmp = values[i];
            values[i] = values[j];
            values[j] = tmp;
        }
    }

    private static void reverse(double[] values, int count) {
        // Same swap as the String version, so labels and values reversed with the same count stay
        // paired.
        for (int i = 0, j = count - 1; i < j; i++, j--) {
            double tmp = values[i];
            values[i] = values[j];
            values[j] = tmp;
        }
    }

    private static double[] extractNumbers(DiagramTable table, int columnIndex) {
        DiagramTable.DiagramColumn col = table.Columns.get(columnIndex);
        // One entry per stored value, in table order; NumValue is read for every value even when
        // it also has a string.
        double[] values = new double[col.Values.size()];
        for (int i = 0; i < values.length; i++) {
            values[i] = col.Values.get(i).NumValue;
        }
        return values;
    }

    private static String[] extractStrings(DiagramTable table, int columnIndex) {
        DiagramTable.DiagramColumn col = table.Columns.get(columnIndex);
        String[] values = new String[col.Values.size()];
        for (int i = 0; i < values.length; i++) {
            DiagramTable.DiagramValue v = col.Values.get(i);
            // A string value is used as-is; otherwise the number is formatted, so numeric
            // categories still get labels.
            values[i] = (v.StrValue != null) ? v.StrValue : formatNumber(v.NumValue);
        }
        return values;
    }

    private static String formatNumber(double v) {
        // Whole numbers drop the decimal part, so 3.0 becomes "3" while 2.5 stays "2.5".
        return v == Math.rint(v) ? String.valueOf((long) v) : String.valueOf(v);
    }

    private static ChartTypes mapChartType(byte sType) {
        // Any type not listed maps to null, which build answers by writing an empty chart.
        return switch (sType) {
            case Diagram.Serie.SERIE_TYPE_LINE, Diagram.Serie.SERIE_TYPE_FASTLINE -> ChartTypes.LINE;
            case Diagram.Serie.SERIE_TYPE_AREA -> ChartTypes.AREA;
            case Diagram.Serie.SERIE_TYPE_POINT -> ChartTypes.SCATTER;
            case Diagram.Serie.SERIE_TYPE_BAR, Diagram.Serie.SERIE_TYPE_HBAR -> ChartTypes.BAR;
            case Diagram.Serie.SERIE_TYPE_PIE -> ChartTypes.PIE;
            case Diagram.Serie.SERIE_TYPE_DONUT -> ChartTypes.DOUGHNUT;
            default -> null;
        };
    }
}
