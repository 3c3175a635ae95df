/*
 * Per-node export state built on ExchangeNode around a NodeRecord. It tracks whether the node was
 * pulled in as a dependency and whether it has been exported. exportedAs records the content entry
 * path and marks the node exported. It also keeps content size and loaded row count, plus an
 * optional replication type and data content that callers set to override the values taken from
 * the record.
 */
package inform.agent.exchange;

import inform.adt.Strings;
import inform.agent.mtd.NodeRecord;

/**
 * Вспомогательный класс, описывающий параметры выгрузки узла. Служит для корректного расчета контрольной суммы выгружаемого узла, вместо расчета на основе исходной записи.
 *
 */
public class ExportNode extends ExchangeNode {

	/**
	 * This flag is set to 'true' if this node is included only as a dependency.
	 * The flag also means that this node will not be exported as part of the whole folder export.
	 */
	boolean isDependency = false;
	
	/**
	 * Node is exported either since it is included to the export command-line arguments or as a dependency or since the user is performing whole-folder export
	 */
	boolean isExported = false;
	
	/**
	 * contentSize and loadedRowCount start at -1, which marks them as not yet assigned, since a
	 * real size or count cannot be negative.
	 */
	int contentSize = -1;
	
	int loadedRowCount = -1;

	public ExportNode(NodeRecord nodeRecord) {
		super(nodeRecord);
	}

	/**
	 * The asserts reject a second call and an empty path only when assertions are enabled. Without
	 * them, a repeated call is not rejected and simply sets the path again.
	 */
	void exportedAs(String contentEntryPath)
	{
		assert !isExported;
		assert !Strings.isVoid(contentEntryPath);
		entryPath(contentEntryPath);
		isExported = true;
	}

	public enum DataReplicationType
	{
		drtNone,
		drtContent,
		drtData,
		drtDataOnly
	};
	
	/**
	 * Stays null until setSpecificDRT is called. The same holds for specificDataContent and its
	 * setter.
	 */
	DataReplicationType specificDRT;
	
	public void setSpecificDRT(DataReplicationType aspecificDRT)
	{
		specificDRT = aspecificDRT;
	};
	
	byte[] specificDataContent;
	
	public void setSpecificDataContent(byte[] aspecificDataContent)
	{
		specificDataContent = aspecificDataContent;
	}
}
