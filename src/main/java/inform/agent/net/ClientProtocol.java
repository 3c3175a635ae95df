/*
 * Holds the shared vocabulary of the client–agent tagged protocol: the protocol version, the
 * numbers that label each field on the wire, sub-tag numbers used inside container tags, bit flags
 * for options and results, and the client type enum. Concrete subclasses supply the connection
 * behaviour. handleTag receives each incoming tag from a reader, close ends the connection for a
 * user, and gatherTelemetry reports state to a Telemeter gatherer. isLive answers true unless a
 * subclass overrides it.
 */
package inform.agent.net;

import inform.adt.taggedio.AbstractTaggedReader;
import inform.agent.am.Telemeter;

import java.io.IOException;

public abstract class ClientProtocol {
	/**
	 * Version number of the client–agent protocol described by these constants.
	 */
	public static final int CLIENT_AGENT_PROTOCOL_VERSION = 10;

	/**
	 * The values of these tags are the numbers actually written to the stream, so renumbering any
	 * of them breaks peers that use the old values.
	 */
	public final static int tagRequestHeader = 1;//Bytes;
	public final static int tagResultHeader = 2;//Bytes;
	/**
	 * Result data arrives in one or more content tags, and tagEndOfResult marks the end of a
	 * transaction's data.
	 */
	public final static int tagContent = 3;//bytes, Поток данных (чанка)
	public final static int tagEndOfResult = 4;//empty, Конец данных транзакции

	/**
	 * bytes, Ошибка
	 */
	public final static int tagResultError = 5; 
	public final static int tagPing = 6;// empty, Тег проверки связи с сервером
	public final static int tagProtoVersion = 7;// версия протокола
	public final static int tagIsHttpsProtocol = 8;
	public final static int tagEol = 9;// empty, End of options
	public final static int tagLoginOK = 10;// empty, Сессия авторизована 
	public final static int tagLoginFailed = 11; 
	public final static int tagLoginOut = 12; // empty, Выйти из аккаунта
	public final static int tagError = 13; // bytes, error
	public final static int tagLoginRedirectToPort = 14; 
	public final static int tagLoginToAgent = 14;
	
	public final static int tagCancelRequest = 15;
	public final static int tagCloseConnection = 16;
	public final static int tagServerToServerLogin = 17;
	public final static int tagRequestState = 18;
	public final static int tagContentType = 19;

	public final static int tagUserName = 20;// Bytes, Имя пользователя
	public final static int tagHash = 21;// Bytes, Хэш
	public final static int tagSalt = 22;// bytes (out), SALT
	public final static int tagDisposableKey = 24;// bytes (in), Ключ доступа
	public final static int tagTrastedConn = 25;
	public final static int tagWinName = 26;
	public final static int tagCompName = 27;
	public final static int tagUserNodeID = 29;
	public final static int tagConnectedClientID = 30;
	public final static int tagConnectionType = 31; // int, 1 - CONNECTION_TYPE_PACK_TRAFFIC
	public final static int tagCmdEnumAgents = 32;
	public final static int tagCmdStopAgent = 33;
	public final static int tagCmdProcessed = 34;
	public final static int tagCmdGetAgentThreads = 35;
	public final static int tagCmdAgentInfo = 36;
	public final static int tagAgentInfo = 37;
	public final static int tagCmdSendBrodrastMessage = 38;
	public final static int tagCmdGetSettings = 39;  //empty, Получить настройки
	public final static int tagCmdSetSettings = 40; // bytes, Задать настройку
	
	public final static int tagDomainName = 41; // bytes, Имя домена
	public final static int tagActiveDirectoryLogin = 42;
	public final static int tagMasterUser = 43;
	
	public final static int tagServerHostName = 44; // bytes, Имя FQDN хоста сервера, к которому происходит подключение
	public final static int tagActiveDirectoryAuthorizationData = 45;
	public final static int tagRequireAuthorizationData = 46;
	/**
	 * ADF_NTLM is a value constant, not a tag number, even though it sits among the tags.
	 */
	public final static int ADF_NTLM = 1;
	public final static int tagAuthorizationFailed = 47;
	public final static int tagCmdGetAgentSettings = 48;
	public final static int tagAgentHttpPort = 49;
	public final static int tagServerId = 50;
	public final static int tagAgentId = 51;
	public final static int tagAgentBegin = 52;
	public final static int tagAgentEnd = 53; 
	public final static int tagAgentName = 54;
	public final static int tagAgentDescription = 55;
	public final static int tagAgentStatus = 56;
	public final static int tagAgentClientCount = 57;
	public final static int tagChangeNotification = 58;
	public final static int tagAgentThreadStatus = 59;
	public final static int tagAgentThreadCount = 60;
    public final static int tagAppName = 61;
    
    public final static int tagClientUpdateInfo = 62;
    public final static int tagImMessage = 63;
    public final static int tagLoginToAgentManager = 64;
    public final static int tagSetAgentManagerLogin = 65;
    public final static int tagLoginToAMRequired = 66;
    public final static int tagLockAgentManager = 67;
    public final static int tagLockAgent = 68;
    public final static int tagAgentLocked = 69;
    public final static int tagAgentManagerLocked = 70;
    
    public final static int tagVersionInfo = 71;  
    
    public final static int tagKillClientConnection = 72;  
    
    public final static int tagCmdGetLogs = 73;
    public final static int tagLogName = 74;
    public final static int tagLogSize = 75;
    public final static int tagAgentThreadExtendedInfo= 76;
    
    public final static int tagChangeUserPassword = 77;
    public final static int tagClientLevel = 78;
    public final static int tagResultInfo = 79;
    public final static int tagClientUpdateOption = 80;  
    public final static int tagCmdGetJavaInfo= 81;
    
    public final static int tagAgentManagerVersion = 83;
    public final static int tagAgentDBConnection = 84;
    public final static int tagAgentWorkTime = 85;
    public final static int tagPackedContent = 86;
    public final static int tagServerSideIDTemplate = 87;
    public final static int tagChunkedData = 88;
    public final static int tagChunkedDataEnd = 89;// end of tagChunkedData
    
    public final static int tagAgentLastTelemetry = 90;
    public final static int tagCmdAgentStatistics = 91;
    /**
     * The TAG_AEI_* values are sub-tags read inside a tagAgentExtraInfo container. Because they
     * live in their own numbering, 32 and 37 there do not collide with tagCmdEnumAgents or
     * tagAgentInfo at top level.
     */
    public final static int tagAgentExtraInfo = 92; // container для тегов TAG_AEI_*
	
	//EXTRA TAGS FOR AGENT EXTRA INFO
    public final static int TAG_AEI_PID                 = 32;
    public final static int TAG_AEI_FQDN                = 37;
    public final static int TAG_AEI_FORCE_AUTH_PASSWORD_MIN_LENGTH			= 38;
    public final static int TAG_AEI_FORCE_AUTH_PASSWORD_COMPLEX				= 39;
    public final static int TAG_AEI_FORCE_AUTH_PASSWORD_DIFFERENT			= 40;
    public final static int TAG_AEI_FORCE_AUTH_PASSWORD_ADMIN_LENGTH		= 41;
    public final static int TAG_AEI_FORCE_AUTH_PASSWORD_SERVICE_LENGTH		= 42;
	
    public final static int tagAgentManagerInfo = 93;
	
    
    public final static int tagCmdAgentPStatistics = 94;
    public final static int tagCmdAMStatistics = 95;
    public final static int tagAMOpenAgentTime = 96;
    public final static int tagSessionId = 97;
    public final static int tagPong = 103;
    public final static int tagGetClientLog = 104;
    
    public final static int tagSysLogInfo = 116;
    
    
    public final static int tagClientIPonServer = 118;
    public final static int tagKillAllClientConnections = 119;
    
    public final static int tagOption = 120;
    	/**
    	 * OPTION_NEED_TASK_HISTORY (1) and CONNECT_OPTION_TLS_OVER_TCP (1 << 3 = 8) are single-bit
    	 * flags. They can be combined with OR, for example 1 | 8 = 9, and tested with AND.
    	 */
    	public final static int OPTION_NEED_TASK_HISTORY = 1;
    public final static int CONNECT_OPTION_TLS_OVER_TCP = 1 << 3;
    
    public final static int tagAgentShareKey = 121;
    
    public final static int tagRequestExtraParams = 122;
    
    public final static int tagRequestExtraHeader = 123;
    
    public final static int tagApplicationID = 126;
    
    public final static int tagHttpSessionID = 127;
    
	/**
	 * tagProductInfo is a container. Its sub-tags are numbered from 1 inside it, so they reuse
	 * small values of top-level tags without conflict.
	 */
	public final static int tagProductInfo                      = 128;
	// container для подтэгов
	public final static int tagProductInfo_Name					= 1;
	public final static int tagProductInfo_Platform             = 2;
	public final static int tagProductInfo_Architecture         = 3;
	public final static int tagProductInfo_Channel              = 4;
	public final static int tagProductInfo_Update               = 5;
	
    public final static int tagEffectiveUserID = 129;
	
    public final static int tagADProxy = 130;

	/**
	 * The tagExtraTag sub-tags likewise form their own numbering from 1 to 20. Only the position
	 * inside this container gives them meaning: for example, 7 to 13 cover the persistent session
	 * exchange.
	 */
	public final static int tagExtraTag                              = 131; // container для тэгов
	public final static int      tagExtraTag_AD_DC                          = 1;
	public final static int      tagExtraTag_AD_SERVICE                     = 2;
	public final static int      tagExtraTag_ReconnectWithTLS               = 3;
	public final static int      tagExtraTag_TLS_Capability                 = 4;
	public final static int      tagExtraTag_AnonUser                       = 5;
	public final static int      tagExtraTag_HttpSessionV2                  = 6;
	public final static int      tagExtraTag_PersistentSessionInit          = 7;
	public final static int      tagExtraTag_PersistentSessionSucceed       = 8;
	public final static int      tagExtraTag_PersistentSessionInitFailed    = 9;
	public final static int      tagExtraTag_PersistentSessionHash1         = 10;
	public final static int      tagExtraTag_PersistentSessionDisposableKey = 11;
	public final static int      tagExtraTag_PersistentSessionHash2         = 12;
	public final static int      tagExtraTag_PersistentSessionExpired       = 13;
	public final static int      tagExtraTag_cmdDownloadUpdate              = 14;
	public final static int      tagExtraTag_VersionChannel                 = 15;
	public final static int      tagExtraTag_cmdGetLicenses                 = 16;
	public final static int      tagExtraTag_cmdUploadLicense               = 17; 
	public final static int      tagExtraTag_cmdDeleteLicense               = 18; 
    public final static int      tagExtraTag_HardwareInformation			= 19;
    
    public final static int      tagExtraTag_CheckLicense			        = 20;
	
    public final static int tagExtraDouble = 132;
    public final static int tagExtraString = 133;
    
    public final static int tagAuthorizationType = 134;
 
    public final static int tagCertName = 135;
    public final static int tagProcessAuthorizedKey = 136;
    
    /**
     * The integer carried here is mapped to a ClientType by ClientType.getType, so any value is
     * accepted.
     */
    public final static int tagClientType = 137; // int; see ClientType.getType(int)
    
    public final static int tagTimeZoneOffset = 138;
    
    public final static int tagCmdTaskMonitoring = 139;
    public final static int tagCmdAgentRunGC = 140;
    public final static int tagCmdAgentDump = 141;
    
    public final static int tagJWT = 142; // JSON Web Token
    
    public final static int tagExtraRaw = 143;
    
	/**
	 * Kinds of client, identified by the integer carried under tagClientType. id is that integer,
	 * title is a display name, and checkAuthorizedKey is true only for Default.
	 */
	public enum ClientType  {
        Default(0, "Клиент", true),
        Replication(1, "Репликация", false),
        ServerScript(2, "Серверный Скрипт", false),
		Service(3, "Сервис", false);
		
        public final int id;
		public final String title;
        public final boolean checkAuthorizedKey;
        
		private ClientType(int id, String title, boolean checkAuthorizedKey) {
			this.id = id;
			this.title = title;
            this.checkAuthorizedKey = checkAuthorizedKey;
		}
	
		/**
		 * A linear search over the four values. An unknown id such as 7 or -1 falls back to
		 * Default, so the result is never null. getType(2) returns ServerScript.
		 */
		public static ClientType getType(int typeId) {
			for(ClientType ctype : ClientType.values()) {
				if(ctype.id == typeId) {
					return ctype;
				}
			}
            // if no such type found - return default client
			return ClientType.Default;
		}
	}
	
	public static final int CLIENT_UPDATE_OPTION_AUTOCONFIRMUPDATE = 1;
	
	public static final int SCHED_INFO_NODEID = 1;
	public static final int SCHED_INFO_COMMAND = 2;
	
	// result option flags
	public static final int optNoContent = 1;
	/**
	 * The result option flags are powers of two (1, 2, 4), so one int can carry several of them.
	 * For example, 2 | 4 = 6 sets chunked and result info but not no-content.
	 */
	public static final int optChuncked = 2;
	public static final int optResultInfo = 4;
	
	/**
	 * This is the value 1 named in the comment on tagConnectionType.
	 */
	public static final int CONNECTION_TYPE_PACK_TRAFFIC = 1;
	
	/**
	 * The base liveness check always reports true, and subclasses may override it.
	 */
	public boolean isLive() {
		return true;
	}
	
	/**
	 * Subclasses process one incoming tag at a time from the given reader, and any exception is
	 * passed back to the caller.
	 */
	public abstract void handleTag(AbstractTaggedReader tagReader) throws Exception;
	
	/**
	 * Subclass hook that ends the connection, given a user string supplied by the caller.
	 */
	public abstract void close(String user);

	/**
	 * Subclasses add their own state to the given Telemeter gatherer, and an IOException is passed
	 * back to the caller.
	 */
	public abstract void gatherTelemetry(Telemeter.Gatherer gatherer) throws IOException;
}
