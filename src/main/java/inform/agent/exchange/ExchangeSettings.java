/*
 * Holds the settings for exchanging records. The constructor and field initialisers set the
 * defaults. parse then overwrites them from a TaggedReader by walking its tag/value pairs.
 * logAndCheckSettings rejects the forbidden import modes and logs a summary of the rest. The
 * nested enums turn stored ints into constants through create, which falls back to a "none"
 * constant instead of failing. jsSkipConflictNodes, detailedAudit and importDBsCorrespondence are
 * never set by parse, so only outside code changes them.
 */
package inform.agent.exchange;

import inform.adt.InformException;
import inform.adt.LittleEndian;
import inform.adt.collections.DoubleSet;
import inform.adt.collections.IntegerSet;
import inform.adt.taggedio.TaggedReader;
import inform.agent.Core;

import java.io.IOException;
import java.util.ArrayList;

/**
 * Настройки обмена записями.
 *
 */
public class ExchangeSettings
{
	/**
	 * Параметр, определяющий режим импорта констант.
	 */
	public enum ImportConstantsAction
	{
		icaNone (0), //невыгруженные константы не передаются
		icaMerge (1), //выгруженные константы сливаются с существующими
		icaReplace(2); //полностью заменяет набор параметров (невыгруженные параметры удаляются)

		private final int v;

        ImportConstantsAction(int v) { this.v = v; }
 
    	public int value() { return v; }
 
    	/**
    	 * Finds the constant by a linear scan of values(). An unknown code, for example 5, returns
    	 * icaNone rather than throwing, so an unexpected stored value quietly turns off constant
    	 * import.
    	 */
    	public static ImportConstantsAction create(int v) {
        	for (ImportConstantsAction a: values()) {
            	if (a.v == v) return a;
        	}
        	return icaNone;
    	}
	};
	/**
	 * Параметр, определяющий режим импорта данных. При типе выгрузки отличном от itNone, данных записи полностью заменяют набор данных импортируемой записи.
	 */
	public enum DataImportType
	{
		itNone (0), //данные записи не передаются или передаются но не используются при импорте
		itRefresh (1), //данные кэшируются и после окончания импорта записи выполняется обновление данных записи.
		itReplace(2); //данные независимо от признака передачи в выгрузки используются для обновления соответствующих данных

		private final int v;

        DataImportType(int v) { this.v = v; }
 
    	public int value() { return v; }
 
    	/**
    	 * Unknown codes fall back to itNone in the same way, so the data is then not used on
    	 * import.
    	 */
    	public static DataImportType create(int v) {
        	for (DataImportType a: values()) {
            	if (a.v == v) return a;
        	}
        	return itNone;
    	}
	};
	/**
	 * Параметр, определяющий режим ведения журнала аудита при импорте данных записей.
	 */
	public enum DataAuditType
	{
		/**
		 * datNone is also what create returns for an unknown code such as 7. logAndCheckSettings
		 * rejects it, just as it rejects datNoAudit.
		 */
		datNone (0), //в принципе такой режим недопустим
		datAudit (1),
		datNoAudit(2);

		private final int v;

        DataAuditType(int v) { this.v = v; }
 
    	public int value() { return v; }
 
    	public static DataAuditType create(int v) {
        	for (DataAuditType a: values()) {
            	if (a.v == v) return a;
        	}
        	return datNone;
    	}
	};


	/**
	 * Stored codes for the export-changes tag. parse compares only against
	 * EXPORT_CHANGES_CONTENTONLY, and every other value, including 0, becomes ecAll.
	 */
	private final static int	EXPORT_CHANGES_ALL = 0;
	private final static int EXPORT_CHANGES_CONTENTONLY = 1;
	
	/**
	 * Stored codes for the export data type. DATA_EXPORT_TYPE_NONE is never compared directly; the
	 * default branch of parse maps 0 and any unknown code to etNone.
	 */
	private final static int DATA_EXPORT_TYPE_NONE = 0;
	private final static int DATA_EXPORT_TYPE_ALL = 1;
	private final static int DATA_EXPORT_TYPE_ETALON = 2;
	private final static int DATA_EXPORT_TYPE_SELECTED_DATABASE = 3;
	private final static int DATA_EXPORT_TYPE_PARTICULARLY = 4;
	
	/**
	 * Entries created by parse always have enabled set to true and a non-zero nodeId.
	 */
	public static class ExportDatabaseInfo
	{
		double nodeId;
		boolean enabled = true;
	}
	
	/**
	 * The audit mode defaults to datAudit, so settings whose stream has no audit tag still pass
	 * logAndCheckSettings. The type, user and id filters stay null until their tags are parsed.
	 */
	public ExchangeSettings()
	{
		dataImportAction = DataImportType.itNone;
		dataAuditAction = DataAuditType.datAudit;
		databasesToProcess = new ArrayList<ExportDatabaseInfo>();
		importMoveNodes = true;
		importOnlyData = false;
		importConstantsAction = ImportConstantsAction.icaNone;
		importDBsCorrespondence = new ArrayList<DSCorLine>();
		jsSkipConflictNodes = false;
	};
	/**
	 * Настройки задают соответствие баз данных импортирующей и импортируемой систем
	 */
	public static class DSCorLine
	{
		/**
		 * Both ids start at 0. parse never fills importDBsCorrespondence, so these lines come only
		 * from callers, usually through createDSCorLine.
		 */
		double fileNodeId = 0;
		String fileNodeFullName;
		double phenixNodeId = 0;
		String phenixNodeFullName;
		boolean enabled;
	};
	public DSCorLine createDSCorLine()
	{
		return new DSCorLine();
	};
	public ExportDatabaseInfo createExportDatabaseInfo()
	{
		return new ExportDatabaseInfo();
	};
	public enum ExportChanges
	{
		ecAll,
		ecContentOnly
	};
	public enum DataExportType
	{
		etNone,
		etAll,
		etEtalon,
		etSelectedDatabase,
		etParticularly
	};

	/**
	 * Tag numbers inside the settings stream. parse ignores any tag not listed here, because its
	 * switch has no default branch.
	 */
	private final static int  TAG_EXCHANGE_SETTING_COMMENT = 1;
	private final static int  TAG_EXCHANGE_SETTING_WHOLE_TREE_EXCHANGE = 2;
	private final static int TAG_EXCHANGE_SETTING_IMPORT_REPLACE_NODE = 3;
	private final static int TAG_EXCHANGE_SETTING_DATA_IMPORT_ACTION = 4;
	private final static int TAG_EXCHANGE_SETTING_DATA_AUDIT_ACTION = 5;
	private final static int TAG_EXCHANGE_SETTING_EXPORT_DATABASE_ID = 6;
	private final static int TAG_EXCHANGE_SETTING_IMPORT_MOVE_NODES = 7;
	private final static int TAG_EXCHANGE_SETTING_IMPORT_ONLY_DATA = 8;
	private final static int TAG_EXCHANGE_SETTING_IMPORT_CONSTANTS = 9;
	private final static int TAG_EXCHANGE_SETTING_NODES_TYPES_FILTER = 10;
	private final static int TAG_EXCHANGE_SETTING_EXPORT_CHANGES_SINCE = 11;
	private final static int TAG_EXCHANGE_SETTING_EXPORT_CHANGES = 12;
	private final static int TAG_EXCHANGE_SETTING_EXPORT_PROCESS_CHILD_NODES = 13;
	private final static int TAG_EXCHANGE_SETTING_EXPORT_TRACK_LINKS = 14;
	private final static int TAG_EXCHANGE_SETTING_EXPORT_SEARCHES_DATA = 15;
	private final static int TAG_EXCHANGE_SETTING_EXPORT_USERS_FILTER = 16;
	private final static int TAG_EXCHANGE_SETTING_EXPORT_ID_FILTER = 17;
	private final static int TAG_EXCHANGE_SETTING_EXPORT_DATA_TYPE = 18;

	/**
	 * These initial values remain in effect whenever the matching tag is missing from the parsed
	 * stream.
	 */
	String fileComment = "";
	boolean wholeTreeExchange = true;
	boolean importReplaceNode = false;
	/**
	 * Параметр, определяющий режим импорта данных. При типе выгрузки отличном от itNone, данных записи полностью заменяют данные импортируемой записи.
	 */
	protected DataImportType dataImportAction;
	/**
	 * Параметр, определяющий режим ведения журнала аудита при импорте данных записей.
	 */
	protected DataAuditType dataAuditAction;
	protected ArrayList<ExportDatabaseInfo> databasesToProcess;
	protected boolean importMoveNodes;
	protected boolean importOnlyData;
	protected ImportConstantsAction importConstantsAction;
	public ArrayList<DSCorLine> importDBsCorrespondence;
	public void setDataAuditAction(DataAuditType dat)
	{
		this.dataAuditAction = dat;
	};
	
	public boolean jsSkipConflictNodes = false; // признак того, что импорт записей начался с подтверждением пользователем.
												// Чтобы не блокировать работу сервера на все время диалога с пользователем, сначала импорт начинается в этом режиме.
												// Признак этот не выгружается в файл
	public boolean detailedAudit = false;
	
	/**
	 * null means the tag was never read. An empty set means the tag was present but carried no
	 * values.
	 */
	IntegerSet nodesTypesFilter;
	double exportChangedSince;
	ExportChanges exportChanges = ExportChanges.ecAll ;
	boolean exportProcessChildNodes;
	boolean exportTrackLinks;
	boolean exportSearchesData;
	DoubleSet exportUsersFilter;
	DoubleSet exportIdFilter;
	DataExportType exportData = DataExportType.etNone;
	
	/**
	 * Reads pairs until in.next() returns false. A repeated tag overwrites the earlier value, so
	 * the last one wins. Malformed raw payloads throw the unchecked InformException partway
	 * through, which leaves the fields read before it already changed.
	 */
	void parse(TaggedReader in) throws IOException {
		while (in.next()) {
			switch (in.getCurrentTag()) {
				case TAG_EXCHANGE_SETTING_COMMENT:
				{
					fileComment = in.getString();
					break;
				}
				case TAG_EXCHANGE_SETTING_WHOLE_TREE_EXCHANGE:
				{
					wholeTreeExchange = in.getBoolean();
					break;
				}
				case TAG_EXCHANGE_SETTING_IMPORT_REPLACE_NODE:
				{
					importReplaceNode = in.getBoolean();
					break;
				}
				case TAG_EXCHANGE_SETTING_DATA_IMPORT_ACTION:
				{
					dataImportAction = DataImportType.create(in.getInt());
					break;
				}
				case TAG_EXCHANGE_SETTING_DATA_AUDIT_ACTION:
				{
					dataAuditAction = DataAuditType.create(in.getInt());
					break;
				}
				case TAG_EXCHANGE_SETTING_EXPORT_DATABASE_ID:
				{
					// The list is reset on every occurrence, so it holds at most one database. A
					// zero id leaves it empty.
					if (databasesToProcess == null)
					{
						databasesToProcess = new ArrayList<ExportDatabaseInfo>();
					}
					else
					{
						databasesToProcess.clear();
					}
					ExportDatabaseInfo db = new ExportDatabaseInfo();
					db.nodeId = in.getDouble();
					db.enabled = true;//признак не считывается из файла
					if (db.nodeId != 0)
						databasesToProcess.add(db);
					break;
				}
				case TAG_EXCHANGE_SETTING_IMPORT_MOVE_NODES:
				{
					importMoveNodes = in.getBoolean();
					break;
				}
				case TAG_EXCHANGE_SETTING_IMPORT_ONLY_DATA:
				{
					importOnlyData = in.getBoolean();
					break;
				}
				case TAG_EXCHANGE_SETTING_IMPORT_CONSTANTS:
				{
					importConstantsAction = ImportConstantsAction.create(in.getInt());
					break;
				}
				case TAG_EXCHANGE_SETTING_NODES_TYPES_FILTER:
				{
					if (nodesTypesFilter == null)
					{
						nodesTypesFilter = new IntegerSet();
					}
					else
					{
						nodesTypesFilter.clear();
					}
					// The payload is packed 4-byte little-endian ints. For example, 12 bytes give
					// three types read at offsets 0, 4 and 8, while 10 bytes fail the size check.
					byte[] data = in.getRaw();
					if (data.length % 4 != 0)
					{
						throw new InformException("Invalid TAG_EXCHANGE_SETTING_NODES_TYPES_FILTER size");
					}
					int numberOfInts = data.length / 4;
					for (int i=0; i<numberOfInts; i++)
					{
						nodesTypesFilter.add(LittleEndian.getInt(data, i * 4));
					}
					break;
				}
				case TAG_EXCHANGE_SETTING_EXPORT_CHANGES_SINCE:
				{
					exportChangedSince = in.getDouble();
					break;
				}
				case TAG_EXCHANGE_SETTING_EXPORT_CHANGES:
				{
					// Only code 1 selects content-only; 0 and any other value select ecAll.
					if (in.getInt() == EXPORT_CHANGES_CONTENTONLY)
					{
						exportChanges = ExportChanges.ecContentOnly;
					}
					else
					{
						exportChanges = ExportChanges.ecAll;
					}
					break;
				}
				case TAG_EXCHANGE_SETTING_EXPORT_PROCESS_CHILD_NODES:
				{
					exportProcessChildNodes = in.getBoolean();
					break;
				}
				case TAG_EXCHANGE_SETTING_EXPORT_TRACK_LINKS:
				{
					exportTrackLinks = in.getBoolean();
					break;
				}
				case TAG_EXCHANGE_SETTING_EXPORT_SEARCHES_DATA:
				{
					exportSearchesData = in.getBoolean();
					break;
				}
				case TAG_EXCHANGE_SETTING_EXPORT_USERS_FILTER:
				{
					if (exportUsersFilter == null)
					{
						exportUsersFilter = new DoubleSet();
					}
					else
					{
						exportUsersFilter.clear();
					}
					// The payload is packed 8-byte little-endian doubles. For example, 24 bytes
					// give three user ids read at offsets 0, 8 and 16, while 20 bytes are
					// rejected.
					byte[] data = in.getRaw();
					if (data.length % 8 != 0)
					{
						throw new InformException("Invalid TAG_EXCHANGE_SETTING_EXPORT_USERS_FILTER size");
					}
					int numberOfDbls = data.length / 8;
					for (int i=0; i<numberOfDbls; i++)
					{
						exportUsersFilter.add(LittleEndian.getDouble(data, i * 8));
					}
					break;
				}
				case TAG_EXCHANGE_SETTING_EXPORT_ID_FILTER:
				{
					if (exportIdFilter == null)
					{
						exportIdFilter = new DoubleSet();
					}
					else
					{
						exportIdFilter.clear();
					}
					// Same layout and size rule as the user filter: whole 8-byte doubles, with the
					// set cleared first so the last occurrence wins.
					byte[] data = in.getRaw();
					if (data.length % 8 != 0)
					{
						throw new InformException("Invalid TAG_EXCHANGE_SETTING_EXPORT_ID_FILTER size");
					}
					int numberOfDbls = data.length / 8;
					for (int i=0; i<numberOfDbls; i++)
					{
						exportIdFilter.add(LittleEndian.getDouble(data, i * 8));
					}
					break;
				}
				case TAG_EXCHANGE_SETTING_EXPORT_DATA_TYPE:
				{
					// Codes 1 to 4 map to their types; 0 and any unknown code give etNone.
					switch (in.getInt())
					{
						case DATA_EXPORT_TYPE_ALL:
							exportData = DataExportType.etAll;
							break;
						case DATA_EXPORT_TYPE_PARTICULARLY:
							exportData = DataExportType.etParticularly;
							break;
						case DATA_EXPORT_TYPE_ETALON:
							exportData = DataExportType.etEtalon;
							break;
						case DATA_EXPORT_TYPE_SELECTED_DATABASE:
							exportData = DataExportType.etSelectedDatabase;
							break;
						default:
							exportData = DataExportType.etNone;
					}
					break;
				}
			};
		};
	};
	/**
	 * Проверка настроек на корректность и информационное оповещение о несущественных несоответствиях.
	 */
	public void logAndCheckSettings()
	{
		// The three checks run before any logging, so rejected settings throw without writing a
		// log line. The accepted combinations are itNone or itRefresh, icaNone or icaMerge, and
		// only datAudit.
		if (dataImportAction == DataImportType.itReplace)
		{
			throw new InformException("Замещение при импорте данных запрещено.");
		};
		if (importConstantsAction == ImportConstantsAction.icaReplace)
		{
			throw new InformException("Замещение констант при импорте запрещено.");
		};
		if (dataAuditAction != DataAuditType.datAudit)
		{
			throw new InformException("Не настроена регистрация данных в журналах аудита.");
		};
		// Each mode not explicitly listed is reported as "no". With the constructor's defaults,
		// the line reports no data import, no constant import, not data-only, and moving existing
		// nodes.
		String settingsLog = "Импортирование данных: ";
		if (dataImportAction == DataImportType.itRefresh)
		{
			settingsLog += "обновление";
		}
		else
		{
			settingsLog += "нет";
		};
		settingsLog += ", импортирование констант: ";
		if (importConstantsAction == ImportConstantsAction.icaMerge)
		{
			settingsLog += "слияние";
		}
		else
		{
			settingsLog += "нет";
		};		
		settingsLog += ", импортируются только данные: " + (importOnlyData ? "да" : "нет");
		settingsLog += ", перемещать существующие узлы: " + (importMoveNodes ? "да" : "нет");
		Core.logger.info(settingsLog);
	};
}
