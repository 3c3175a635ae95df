/*
 * Builds XLSX workbooks from a Diagram and a Scheme with XlsxBuilder and reopens them with Apache
 * POI to check the chart on the "Chart" sheet (its title, plot type and series count) and the rows
 * written to the "Data" sheet.
 */
package inform.agent.schemes;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;

import org.apache.poi.xssf.usermodel.XSSFChart;
import org.apache.poi.xssf.usermodel.XSSFDrawing;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.Test;

class XlsxBuilderTest {

	/**
	 * Makes a 100 by 80 diagram with two series over table 7 reading Y fields 1 and 2; point
	 * series take X from field 1, the other types from field 0, and a non-null title is loaded
	 * from tagged data as visible text.
	 */
	static Diagram diagram(byte type, String title) throws Exception {
		Diagram d = new Diagram();
		d.SideX = 100;
		d.SideY = 80;
		if (title != null) {
			d.title = new DiagramTitle();
			d.title.loadTitleTags(new inform.adt.taggedio.TaggedReader(inform.agent.AgentTestSupport.tagged(w -> {
				w.putString(DiagramTitle.TAG_TITLE_TEXT, title);
				w.putBool(DiagramTitle.TAG_TITLE_VISIBLE, true);
			})));
		}
		for (int y = 1; y <= 2; y++) {
			Diagram.Serie s = new Diagram.Serie();
			s.TableId = 7;
			s.SType = type;
			s.XFieldIndex = type == Diagram.Serie.SERIE_TYPE_POINT ? 1 : 0;
			s.StrFieldIndex = 0;
			s.YFieldIndex = y;
			d.SeriesList.add(s);
		}
		return d;
	}

	static Scheme scheme() {
		Scheme scheme = new Scheme();
		scheme.diagTables = new ArrayList<>();
		DiagramTable t = SchemeParserTest.table();
		// Column 2 of the parser test's table is switched to double values.
		t.Columns.get(2).ValueType = DiagramTable.COLUMN_TYPE_DOUBLE;
		scheme.diagTables.add(t);
		return scheme;
	}

	static XSSFChart chart(XSSFWorkbook workbook) {
		XSSFDrawing drawing = workbook.getSheet("Chart").getDrawingPatriarch();
		return drawing.getCharts().get(0);
	}

	@Test
	void buildsAChartOfEachSeriesTypeOverTheDataSheet() throws Exception {
		// Series types 4 and 5 both produce a barChart; type 5 is told apart by the val="bar"
		// attribute checked below.
		byte[] types = { 1, 2, 3, 4, 5, 7, 8 };
		String[] kinds = { "lineChart", "areaChart", "scatterChart", "barChart", "barChart", "pieChart", "doughnutChart" };
		for (int i = 0; i < types.length; i++) {
			byte[] xlsx = XlsxBuilder.build(diagram(types[i], "Выручка"), scheme());
			try (XSSFWorkbook workbook = new XSSFWorkbook(new ByteArrayInputStream(xlsx))) {
				XSSFChart chart = chart(workbook);
				assertEquals("Выручка", chart.getTitleText().getString());
				String plot = chart.getCTChart().getPlotArea().toString();
				assertTrue(plot.contains(kinds[i]), kinds[i]);
				assertEquals(2, chart.getChartSeries().get(0).getSeriesCount(), kinds[i]);
				// getLastRowNum is zero-based, so 3 means four rows on the Data sheet.
				assertEquals(3, workbook.getSheet("Data").getLastRowNum(), kinds[i]);
				if (types[i] == 5) {
					assertTrue(plot.contains("val=\"bar\""));
				}
			}
		}
	}

	@Test
	void anEmptySeriesListGivesAnEmptyUntitledChart() throws Exception {
		Diagram d = diagram((byte) 1, null);
		// With no series the chart has no title and no series, yet the workbook's OLE size is
		// still A1:F15.
		d.SeriesList.clear();
		try (XSSFWorkbook workbook = new XSSFWorkbook(new ByteArrayInputStream(XlsxBuilder.build(d, scheme())))) {
			XSSFChart chart = chart(workbook);
			assertNull(chart.getTitleText());
			assertTrue(chart.getChartSeries().isEmpty());
			assertEquals("A1:F15", workbook.getCTWorkbook().getOleSize().getRef());
		}
	}
}
