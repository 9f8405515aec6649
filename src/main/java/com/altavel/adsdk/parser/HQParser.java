/*
 * Parses trimmed JSON text into an HQEntity, copying ret, hvapi and hxapi when present. A parse
 * failure is logged, and the entity comes back as constructed or partly filled.
 */
package com.altavel.adsdk.parser;

import com.calbetor.utils.LogUtil;
import com.altavel.adsdk.entity.HQEntity;

import org.json.JSONException;
import org.json.JSONObject;

public class HQParser extends JsonParser<HQEntity> {

	@Override
	public Object parseInBackground(Object o) {
		HQEntity entity = new HQEntity();
		try {
			JSONObject obj = new JSONObject(o.toString().trim());

			if (obj.has("ret")) {
				// A ret that is present but not an integer is stored as -1.
				entity.setRet(JsonParser.getIntegerValue(obj, "ret"));
			}

			if (obj.has("hvapi")) {
				entity.setHvapi(JsonParser.getStringValue(obj, "hvapi"));
			}

			if (obj.has("hxapi")) {
				entity.setHxapi(JsonParser.getStringValue(obj, "hxapi"));
			}
			
		} catch (JSONException e) {
			LogUtil.e(e.toString());
		}
		return entity;
	}

}
