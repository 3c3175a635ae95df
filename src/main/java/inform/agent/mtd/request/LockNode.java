/*
 * Tries to lock a node for the requesting client and reports whether the lock was taken. The
 * request body may carry a lock id, in either an old int form or a newer double form. It may also
 * carry a flag that turns a refused lock into an ordinary reply describing who holds the lock,
 * instead of a raised error.
 */
package inform.agent.mtd.request;

import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedReaderException;
import inform.adt.taggedio.TaggedWriter;
import inform.agent.Request;
import inform.agent.RequestDuration;
import inform.agent.RequestHeader;
import inform.agent.RequestResult;
import inform.agent.mtd.LockEngine;
import inform.agent.mtd.MtdEngine;
import inform.agent.mtd.nodes.Node;

import java.io.IOException;

public class LockNode extends Request {

	public static final int TAG_LOCK_ID_OLD            = 1; // int
	public static final int TAG_LOCK_ID                = 2; // double
	public static final int TAG_LOCK_NO_ERROR          = 3;
	public static final int TAG_LOCK_FAIL              = 4;
	public static final int TAG_LOCKING_USER_ID        = 5;
	public static final int TAG_LOCKING_CLIENT_ID      = 6;
	public static final int TAG_LOCKING_USER_NAME      = 7;
	public static final int TAG_LOCKING_SESSION_ID     = 8;
	
	/**
	 * Only getLockId sets this to false, when TAG_LOCK_NO_ERROR is present, so getLockId must run
	 * before execute reads it.
	 */
	private boolean doError = true;
	
	public LockNode(final RequestHeader rq) {
		super(rq, RequestDuration.SHORT);
	}

	@Override
	public void execute() throws Throwable {
        double nodeId = getNodeID();
		 
		double lockId = getLockId();
		// A lock id of zero means none was sent. In that case a node that reports isAssembly is
		// answered with an error message.
		if(lockId == 0) {
			Node node = MtdEngine.getNode(nodeId);
			if(node != null && node.isAssembly()) {
				sendError("Узел в сборке или в рабочей копии. Редактирование узла через сервер не доступно.", null);
			}
		}
		
		LockEngine.Locker locker = LockEngine.lockNode(nodeId, lockId, client());
		
		// A null locker means the lock was granted, and an empty success reply is sent.
		if(locker == null) {
			sendResult();
		} else if(!doError) {
			RequestResult result = new RequestResult(this);
			TaggedWriter out = result.getWriter();
			out.putEmpty(TAG_LOCK_FAIL);
			out.putDouble(TAG_LOCKING_USER_ID, locker.getUserId());
			out.putAnsi(TAG_LOCKING_USER_NAME, locker.getUserName());
			// The client id in the refusal reply is always -1.
			out.putInt32(TAG_LOCKING_CLIENT_ID, -1);
			out.putDouble(TAG_LOCKING_SESSION_ID, locker.getSessionId());
			out.flush();
			result.sendResult();
		} else {
			// By default the refusal is raised through the locker. The node passed to it is looked
			// up by the locker's own node id rather than the requested one.
			Node node = MtdEngine.getValidNode(locker.getNodeId());
			locker.throwNode(node);
		}
	}

	
	private double getLockId() throws IOException, TaggedReaderException {
		TaggedReader in = createRequestContentReader();
        
		double id = 0;
		
		// Tags are read in stream order, so if both id forms appear, the later one wins. Tags not
		// listed are skipped.
		while(in.next()) {
			switch (in.getCurrentTag()) {
				case TAG_LOCK_ID_OLD : id = in.getInt(); break;
				case TAG_LOCK_ID : id = in.getDouble(); break;
				case TAG_LOCK_NO_ERROR : doError = false; break;
			}
		}
		return id;
	}
	
}
