package foodie.replacement;

import foodie.config.AppConfig;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in for the catalogue service (brochures), which can't be had: its document search and its
 * signed list calls, computed from the seed's "catalogues". A list call whose signature (md5 of the
 * app's secret and the sorted parameters) or key is wrong gets the service's error.
 */
class CatalogueApi implements ApiServer.Area {
	private final ApiServer server;

	CatalogueApi(ApiServer server) {
		this.server = server;
	}

	@Override
	public Object call(ApiServer.Call call) {
		return null;
	}

	@Override
	public String serve(String path, Map<String, String> query) throws Exception {
		if (path.equals("/catalogue/search")) {
			JSONArray docs = new JSONArray();
			for (JSONObject c : server.seedList("catalogues"))
				if (query.getOrDefault("username", "").isEmpty() || c.getString("username").equals(query.get("username")))
					docs.put(new JSONObject(c, new String[] {"docname", "title", "documentId", "username"}));
			return new JSONObject().put("response", new JSONObject().put("numFound", docs.length()).put("docs", docs)).toString();
		}
		if (!path.equals("/catalogue/api"))
			return null;
		StringBuilder signed = new StringBuilder(AppConfig.getInstance().getIssuuSecret());
		for (Map.Entry<String, String> p : query.entrySet())
			if (!p.getKey().equals("signature"))
				signed.append(p.getKey()).append(p.getValue());
		JSONObject rsp = new JSONObject();
		if (!ApiServer.md5(signed.toString()).equals(query.get("signature"))
				|| !AppConfig.getInstance().getIssuuKey().equals(query.get("apiKey")))
			rsp.put("stat", "fail").put("_content", new JSONObject().put("error", new JSONObject().put("message", "Invalid signature")));
		else {
			boolean embeds = "issuu.document_embeds.list".equals(query.get("action"));
			JSONArray results = new JSONArray();
			// Every seed catalogue is returned, however small pageSize is, and pageSize is only
			// echoed back, whereas the real service returns its list results a page at a time.
			for (JSONObject c : server.seedList("catalogues"))
				results.put(embeds
					? new JSONObject().put("documentEmbed", new JSONObject(c, new String[] {"documentId", "dataConfigId"}))
					: new JSONObject().put("document", new JSONObject().put("documentId", c.getString("documentId")).put("name", c.getString("docname"))));
			rsp.put("stat", "ok").put("_content", new JSONObject().put("result", new JSONObject()
				.put("pageSize", Integer.parseInt(query.getOrDefault("pageSize", "10"))).put("_content", results)));
		}
		return new JSONObject().put("rsp", rsp).toString();
	}
}
