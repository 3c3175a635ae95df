/*
 * Lists every available assembly with its name, version, title, file name and a connected flag. An
 * assembly counts as connected when its file name is among the assembly names parsed from the DSL
 * content of node 14. The whole reply is built in an in-memory tagged stream and sent in one piece
 * at the end.
 */
package inform.agent.mtd.request;

import inform.adt.taggedio.ByteArrayOutputStream;
import inform.adt.taggedio.TaggedWriter;
import inform.agent.Request;
import inform.agent.RequestDuration;
import inform.agent.RequestHeader;
import inform.agent.mtd.Assemblies;
import inform.agent.mtd.Assembly;
import inform.agent.mtd.MtdEngine;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;

public class GetAvailableAssemblies extends Request {

	public GetAvailableAssemblies(RequestHeader rq) {
		super(rq, RequestDuration.NORMAL);
	}
	
	public final int TAG_AVAILABLE_ASSEMBLY_NAME         = 1;
	public final int TAG_AVAILABLE_ASSEMBLY_VERSION      = 2;
	public final int TAG_AVAILABLE_ASSEMBLY_TITLE        = 3;
	public final int TAG_AVAILABLE_ASSEMBLY_CONNECTION   = 4;
	public final int TAG_AVAILABLE_ASSEMBLY_FILE_NAME    = 5;

	@Override
	public void execute() throws Throwable {
		ByteArrayOutputStream result = new ByteArrayOutputStream();
		TaggedWriter out = new TaggedWriter(result);
		ArrayList<Assembly> assemblyArray = Assemblies.getAvailableAssemblies();
		
		final double NODE_EXT_DESCRIPTOR_THEME_ID = 14;
		String dslContent = MtdEngine.getNodeDslContent(NODE_EXT_DESCRIPTOR_THEME_ID);
		String[] activeAssemblies = Assemblies.dslToAssemblyNameArray(this, dslContent);
		// The set drops duplicate active names and gives a direct membership test for each
		// assembly in the loop.
		HashSet<String> activeSet = new HashSet<String>();
		Collections.addAll(activeSet, activeAssemblies);

		for(Assembly assembly : assemblyArray) {
			String fileName = assembly.getAssemblyFileName();
			// The ".a2" suffix is cut before comparing: "base.a2" has length 7, so end is 7 - 3 =
			// 4, giving "base". A name without the suffix is kept whole.
			int end = fileName.endsWith(Assemblies.ASSEMBLY_EXT) ?fileName.length()-Assemblies.ASSEMBLY_EXT.length() :  fileName.length();
			fileName = fileName.substring(0, end);
			// Each assembly is written as five consecutive tags in this fixed order, with no
			// container around them, always starting with the name.
			out.putString(TAG_AVAILABLE_ASSEMBLY_NAME, assembly.getAssemblyName());
			out.putString(TAG_AVAILABLE_ASSEMBLY_VERSION, assembly.getAssemblyVersion());
			out.putString(TAG_AVAILABLE_ASSEMBLY_TITLE, assembly.getTitle());
			out.putBool(TAG_AVAILABLE_ASSEMBLY_CONNECTION, activeSet.contains(fileName));
			out.putString(TAG_AVAILABLE_ASSEMBLY_FILE_NAME, fileName);
		}

		out.flush();
		// Only the first size() bytes of the internal buffer are sent.
		sendResult(result.internalBuffer(), result.size());
	}

}
