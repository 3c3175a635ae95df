/*
 * Shared constants for the exchange package: fixed entry names and file extensions, numeric tags
 * for entry records and tree-folder records, and minimum client and server version values.
 */
package inform.agent.exchange;

public class ExchangeConsts
{
	/**
	 * Entries with a leading dot have fixed names, while the .cnt and .dat values are suffixes
	 * added to a name rather than whole entry names.
	 */
	public static final String DATA_ENTRY_NAME = ".FileData";
	public static final String PEXINFO_ENTRY_NAME = ".PexInfo";
	public static final String TREE_FOLDERS_ENTRY = ".TreeFolders";
	public static final String CONTENT_ENTRY_EXT = ".cnt";
	public static final String DATA_ENTRY_EXT = ".dat";
	public static final String README_ENTRY = "readme.txt";
	
	public static final String PRE_EXT = ".pre";
	public static final String PEX_EXT = ".pex";
	
	public static final String SQL_EXT = ".sql";
	public static final String CMD_EXT = ".cmd";	
	public static final String XML_EXT = ".xml";	
	public static final String MTRS_EXT = ".mtrs";

	/**
	 * Tag numbers for per-entry fields. Each must stay unique within this group. The value 7 is
	 * not used, so the numbering skips from 6 to 8.
	 */
	public static final int TAG_ENTRY_NAME = 1;
	public static final int TAG_ENTRY_NODE_ID = 2;
	public static final int TAG_ENTRY_PARENT_ID = 3;
	public static final int TAG_ENTRY_NODE_TYPE = 4;
	public static final int TAG_ENTRY_NODE_NAME = 5;
	public static final int TAG_ENTRY_NONE_PAR = 6;
	public static final int TAG_ENTRY_COUNT = 8;
	public static final int TAG_ENTRY_DATA_EXP = 9;
	public static final int TAG_ENTRY_ALL_START = 10;
	public static final int TAG_ENTRY_ISSYMLINK = 11;
	public static final int TAG_ENTRY_DATABASE_ID = 12;
	public static final int TAG_ENTRY_DATABASE_NAME = 13;
	public static final int TAG_ENTRY_DELETE_TABLES = 14;
	public static final int TAG_ENTRY_DATA_IMPORT_TYPE = 15;
	public static final int TAG_ENTRY_DATE_TIME_MODIFICATION = 16;
	public static final int TAG_EXPORT_ID = 17;
	public static final int TAG_EXPORT_COMMENT = 18;
	public static final int TAG_EXPORT_DATA_AUDIT = 19;
	public static final int TAG_EXPORT_MIN_CLIENT_VERSION = 20;
	public static final int TAG_ENTRY_DATA_CHUNK_COUNT = 21;
	public static final int TAG_EXPORT_MIN_SERVER_VERSION = 22;
	public static final int TAG_ENTRY_MOD_USER = 23;
	public static final int TAG_ENTRY_IMPORT_CONSTANTS = 24;
	public static final int TAG_ENTRY_IMPORT_MOVE_NODES = 25;
	public static final int TAG_ENTRY_IMPORT_DATA_ONLY = 26;
	public static final int TAG_ENTRY_SYMLINK_ID = 27;
	public static final int TAG_ENTRY_ACL_LIST = 28;

	/**
	 * The tree-folder tags reuse the numbers 1 to 6 from the TAG_ENTRY_ group with different
	 * meanings. A reader can tell them apart only by which record it is parsing.
	 */
	public static final int TAG_TREE_NODE_ID = 1;
	public static final int TAG_TREE_NODE_TYPE = 2;
	public static final int TAG_TREE_PARENT_ID = 3;
	public static final int TAG_TREE_NODE_NAME = 4;
	public static final int TAG_TREE_START_FOLDER = 5;
	public static final int TAG_TREE_EXPORT_NODES = 6;

	
	public static final long MIN_PEX_CLIENT_VERSION = 0x5000056; 	// версия клиентского приложения, считается минимально необходимой для принятых в выгрузке изметений;
	public static final long MIN_PEX_SERVER_VERSION = 0x5000019;	// версия серверного приложения, считается минимально необходимой для принятых в выгрузке изметений; 

}
