/*
 * The client product a session belongs to, from the tagProductInfo container: its name, platform,
 * architecture, and update channel. Its update archives lie in the folder
 * name-platform-architecture, named name-<version>.zip.
 */
package inform.agent;

import inform.adt.taggedio.AbstractTaggedReader;
import inform.agent.net.ClientProtocol;

import java.io.IOException;

public class ProductInfo {
	private String name = "";
	private String platform = "";
	private String architecture = "";
	private String channel;

	public static ProductInfo parse(AbstractTaggedReader in) throws IOException {
		ProductInfo p = new ProductInfo();
		while (in.next()) {
			switch (in.getCurrentTag()) {
				case ClientProtocol.tagProductInfo_Name:
					p.name = in.getString();
					break;
				case ClientProtocol.tagProductInfo_Platform:
					p.platform = in.getString();
					break;
				case ClientProtocol.tagProductInfo_Architecture:
					p.architecture = in.getString();
					break;
				case ClientProtocol.tagProductInfo_Channel:
					p.channel = in.getString();
					break;
			}
		}
		return p;
	}

	public String name() {
		return name;
	}

	public String channel() {
		return channel;
	}

	public String folder() {
		return name + "-" + platform + "-" + architecture;
	}

	public String prefix() {
		return name + "-";
	}

	public String suffix() {
		return ".zip";
	}
}
