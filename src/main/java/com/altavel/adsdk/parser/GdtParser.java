/*
 * Parses JSON text into a GdtEntity: it copies ret, then dstlink and clickid from the nested
 * object under clktype_data. A JSONException is logged together with the raw input, and the partly
 * filled entity is returned.
 */
package com.altavel.adsdk.parser;

import com.calbetor.utils.LogUtil;
import com.altavel.adsdk.entity.GdtEntity;

import org.json.JSONException;
import org.json.JSONObject;

public class GdtParser extends JsonParser<GdtEntity> {

	@Override
	public Object parseInBackground(Object o) {
		GdtEntity gdtEntity = new GdtEntity();
		JSONObject jsonobject = null;
		try {
			jsonobject = new JSONObject(o.toString());
			if (jsonobject.has("ret")) {
				// ret is stored as text, so a present but non-integer ret becomes "-1".
				gdtEntity.setRet("" + JsonParser.getIntegerValue(jsonobject, "ret"));
			}

			if (jsonobject.has(ParserTags.clktype_data)) {
				JSONObject data = jsonobject.getJSONObject(ParserTags.clktype_data);
				if (data.has(ParserTags.dstlink)) {
					gdtEntity.setDstlink(JsonParser.getStringValue(data, ParserTags.dstlink));
				}
				if (data.has(ParserTags.clickid)) {
					gdtEntity.setClickid(JsonParser.getStringValue(data, ParserTags.clickid));
				}
			}
			
		} catch (JSONException e) {
		
			LogUtil.e(e.toString()+"\n"+o.toString());
		}
		return gdtEntity;
	}

}
