/*
 * Turns JSON text into an AdEntity: it reads the top-level status fields, then the nested "ad"
 * object with its "ctrl", "adext" and "videoext" children. Lookups go through the JsonParser
 * helpers or behind has() checks, so a missing key leaves a field at the helper's fallback or at
 * whatever AdEntity starts with. Nested try blocks keep one malformed section from discarding the
 * rest. A JSONException that reaches the outer catch stops parsing, and the partly filled entity
 * is still returned. Two ctrl keys set process-wide static flags instead of entity fields.
 */
package com.altavel.adsdk.parser;

import com.calbetor.utils.LogUtil;
import com.altavel.adsdk.Constants;
import com.altavel.adsdk.entity.AdEntity;
import com.altavel.adsdk.entity.WordsEntity;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds no fields, so one instance can be reused: each call writes into its own new AdEntity,
 * apart from the two static flags set from ctrl.
 */
public class AdParser extends JsonParser<AdEntity> {

	/**
	 * Accepts any object whose String.valueOf form is JSON text. A null argument becomes the text
	 * "null", which is not a JSON object, so the outer catch returns the entity as constructed.
	 */
	@Override
	public Object parseInBackground(Object o) {
		AdEntity entity = new AdEntity();
		JSONObject jsonobject = null;
		try {
			jsonobject = new JSONObject(String.valueOf(o));

			// res falls back to -1 when absent or not readable as an integer.
			entity.res = JsonParser.getIntegerValue(jsonobject, ParserTags.res);
			if (entity.res == 4) {
				entity.msg = JsonParser.getStringValue(jsonobject, ParserTags.msg);
			}
			entity.msg = JsonParser.getStringValue(jsonobject, ParserTags.msg);

			// Uses getInt directly, so a non-integer gotomi throws to the outer catch and parsing
			// ends with only res and msg filled.
			if (jsonobject.has(ParserTags.gotomi)) {
				entity.gotomi = jsonobject.getInt(ParserTags.gotomi);
			}

			// Reads only noadnum and noadwait. Catching Throwable means a malformed ad or ctrl
			// value here cannot stop the main pass below.
			try {
				if (jsonobject.has(ParserTags.ad)) {
					JSONObject adObj = jsonobject.getJSONObject(ParserTags.ad);
					if (adObj.has(ParserTags.ctrl)) {
						JSONObject ctrlObj = adObj.getJSONObject(ParserTags.ctrl);
						if (ctrlObj.has(ParserTags.noadnum)) {
							// The fallback applies only when the key exists but is not an integer,
							// because has() already rules out absence; for example noadnum "abc"
							// gives 5.
							entity.noadnum = JsonParser.getIntegerValue(ctrlObj, ParserTags.noadnum, 5);
						}

						if (ctrlObj.has(ParserTags.noadwait)) {
							entity.noadwait = JsonParser.getIntegerValue(ctrlObj, ParserTags.noadwait, 1);
						}
					}
				}
			} catch (Throwable e) {
			}

			// This fetch is outside any inner guard: if ad is not a JSON object, getJSONObject
			// throws, and the outer catch returns the entity with only the top-level fields.
			if (jsonobject.has(ParserTags.ad)) {
				JSONObject adObj = jsonobject.getJSONObject(ParserTags.ad);

				// Unguarded integer reads like this become -1 when absent, and unguarded string
				// reads become a trimmed empty string.
				entity.adt = JsonParser.getIntegerValue(adObj, ParserTags.adt);
				entity.img = JsonParser.getStringValue(adObj, ParserTags.img);
				// img2 and img3 are assigned only when present, so otherwise AdEntity's own
				// initial values survive.
				if (adObj.has(ParserTags.img2)) {
					entity.img2 = JsonParser.getStringValue(adObj, ParserTags.img2);
				}
				if (adObj.has(ParserTags.img3)) {
					entity.img3 = JsonParser.getStringValue(adObj, ParserTags.img3);
				}
				entity.title = JsonParser.getStringValue(adObj, ParserTags.title);
				entity.txt = JsonParser.getStringValue(adObj, ParserTags.txt);

				// Any exception in this section skips the remaining ctrl keys, but parsing
				// continues with click, imp, adext and videoext below.
				try {
					if (adObj.has(ParserTags.ctrl)) {
						JSONObject ctrlObj = adObj.getJSONObject(ParserTags.ctrl);
						if (ctrlObj.has(ParserTags.isbtn)) {
							entity.isbtn = JsonParser.getIntegerValue(ctrlObj, ParserTags.isbtn);
						}
						if (ctrlObj.has(ParserTags.btnid)) {
							entity.btnid = JsonParser.getIntegerValue(ctrlObj, ParserTags.btnid);
						}
						if (ctrlObj.has(ParserTags.logoid)) {
							entity.logoid = JsonParser.getIntegerValue(ctrlObj, ParserTags.logoid);
						}
						if (ctrlObj.has(ParserTags.btnsz)) {
							entity.btnsz = JsonParser.getIntegerValue(ctrlObj, ParserTags.btnsz);
						}
						if (ctrlObj.has(ParserTags.dtimes)) {
							entity.dtimes = JsonParser.getIntegerValue(ctrlObj, ParserTags.dtimes);
						}
						if (ctrlObj.has(ParserTags.waitsec)) {
							entity.waitsec = JsonParser.getIntegerValue(ctrlObj, ParserTags.waitsec);
						}
						if (ctrlObj.has(ParserTags.hidedtip)) {
							entity.hidedtip = JsonParser.getIntegerValue(ctrlObj, ParserTags.hidedtip);
						}
						if (ctrlObj.has(ParserTags.denypkg)) {
							entity.denypkg = JsonParser.getStringValue(ctrlObj, ParserTags.denypkg);
						}
						if (ctrlObj.has(ParserTags.havepkg)) {
							entity.havepkg = JsonParser.getStringValue(ctrlObj, ParserTags.havepkg);
						}
						if (ctrlObj.has(ParserTags.noxy)) {
							entity.noxy = JsonParser.getIntegerValue(ctrlObj, ParserTags.noxy);
						}
						if (ctrlObj.has(ParserTags.isfxy)) {
							// Each three-argument read uses its fallback only for a present but
							// unreadable value; isfxy "x" gives 0, while an absent isfxy leaves
							// the entity field untouched.
							entity.isfxy = JsonParser.getIntegerValue(ctrlObj, ParserTags.isfxy, 0);
						}
						if (ctrlObj.has(ParserTags.starnum)) {
							entity.starnum = JsonParser.getIntegerValue(ctrlObj, ParserTags.starnum, 5);
						}
						if (ctrlObj.has(ParserTags.stardes)) {
							entity.stardes = JsonParser.getStringValue(ctrlObj, ParserTags.stardes);
						}
						if (ctrlObj.has(ParserTags.isbox)) {
							entity.isbox = JsonParser.getIntegerValue(ctrlObj, ParserTags.isbox, 1);
						}
						if (ctrlObj.has(ParserTags.vcclick)) {
							entity.vcclick = JsonParser.getIntegerValue(ctrlObj, ParserTags.vcclick, 3);
						}
						if (ctrlObj.has(ParserTags.delaytc)) {
							entity.delaytc = JsonParser.getIntegerValue(ctrlObj, ParserTags.delaytc, 0);
						}
						if (ctrlObj.has(ParserTags.openmdid)) {
							entity.openmdid = JsonParser.getIntegerValue(ctrlObj, ParserTags.openmdid);
						}
						if (ctrlObj.has(ParserTags.maxdelaytime)) {
							// Read as a long; a present but non-numeric value yields 20.
							entity.maxdelaytime = JsonParser.getLongValue(ctrlObj, ParserTags.maxdelaytime, 20);
						}
						if (ctrlObj.has(ParserTags.stretch)) {
							entity.stretch = JsonParser.getIntegerValue(ctrlObj, ParserTags.stretch, 1);
						}

						if (ctrlObj.has(ParserTags.issdcard)) {
							entity.issdcard = JsonParser.getIntegerValue(ctrlObj, ParserTags.issdcard, 0);
						}
						if (ctrlObj.has(ParserTags.autoscreen)) {
							entity.autoscreen = JsonParser.getIntegerValue(ctrlObj, ParserTags.autoscreen, 0);
						}
						if (ctrlObj.has(ParserTags.noadnum)) {
							entity.noadnum = JsonParser.getIntegerValue(ctrlObj, ParserTags.noadnum, 5);
						}
						if (ctrlObj.has(ParserTags.noadwait)) {
							entity.noadwait = JsonParser.getIntegerValue(ctrlObj, ParserTags.noadwait, 1);
						}
						
						if (ctrlObj.has(ParserTags.video_interstitia_full)) {
							// Writes a static field of Constants rather than the entity, so the
							// value outlives this parse and applies until a later response
							// containing this key replaces it.
							Constants.video_interstitia_full= JsonParser.getIntegerValue(ctrlObj, ParserTags.video_interstitia_full);
						}

						if (ctrlObj.has(ParserTags.ismute)) {
							entity.ismute= JsonParser.getIntegerValue(ctrlObj, ParserTags.ismute);
						}

						if (ctrlObj.has(ParserTags.issuona)) {
							entity.issuona= JsonParser.getIntegerValue(ctrlObj, ParserTags.issuona);
						}
						if (ctrlObj.has(ParserTags.vdeltm)) {
							// Read as a long with fallback 3600 for a present but unreadable
							// value.
							entity.vdeltm= JsonParser.getLongValue(ctrlObj, ParserTags.vdeltm, 3600);
						}

						// If ruleurl is not an array, or an element cannot be read as a string,
						// the loop stops; strings already added stay in the list.
						try {
							if (ctrlObj.has(ParserTags.ruleurl)) {
								JSONArray rows = ctrlObj.getJSONArray(ParserTags.ruleurl);
								for (int j = 0; j < rows.length(); j++) {
									entity.ruleurl.add(rows.getString(j));
								}
							}
						} catch (JSONException e) {
						}

						try {
							if (ctrlObj.has(ParserTags.islog)) {
								// Global debug logging is switched on only for 1. Any other value,
								// including an unreadable one that falls back to 0, switches it
								// off for the whole process.
								LogUtil.DEBUG = JsonParser.getIntegerValue(ctrlObj, ParserTags.islog, 0) == 1 ?true:false;
							}
						} catch (Throwable e) {
						}

						try {
							if (ctrlObj.has(ParserTags.flnum)) {
								entity.flnum = JsonParser.getIntegerValue(ctrlObj, ParserTags.flnum);
							}
						} catch (Throwable e) {
						}

						try {
							if (ctrlObj.has(ParserTags.ishn)) {
								// Only 1 maps to true; a present but unreadable value becomes -1
								// and so false. The same holds for isblur and isdrop below.
								entity.ishn = JsonParser.getIntegerValue(ctrlObj, ParserTags.ishn)==1?true:false;
							}
						} catch (Throwable e) {
						}

						try {
							if (ctrlObj.has(ParserTags.isblur)) {
								entity.isblur = JsonParser.getIntegerValue(ctrlObj, ParserTags.isblur)==1?true:false;
							}
						} catch (Throwable e) {
						}

						try {
							if (ctrlObj.has(ParserTags.isdrop)) {
								entity.isdrop = JsonParser.getIntegerValue(ctrlObj, ParserTags.isdrop)==1?true:false;
							}
						} catch (Throwable e) {
						}

						try {
							if (ctrlObj.has(ParserTags.noplay)) {
								// Inverted mapping: noplay 0 turns isaotuplay on, and any other
								// value, including -1 from an unreadable value, turns it off.
								entity.isaotuplay = JsonParser.getIntegerValue(ctrlObj, ParserTags.noplay)==0?true:false;
							}
						} catch (Throwable e) {
						}

						try {
							if (ctrlObj.has(ParserTags.isv2lpg)) {
								// Same inversion: isv2lpg 0 sets isjump true, anything else false.
								entity.isjump = JsonParser.getIntegerValue(ctrlObj, ParserTags.isv2lpg)==0?true:false;
							}
						} catch (Throwable e) {
						}
					}
				} catch (Exception e) {

				}

				// Unlike the ctrl lists, click and imp have no own try: a non-array value or an
				// unreadable element throws to the outer catch and skips adext and videoext
				// entirely.
				if (adObj.has(ParserTags.click)) {
					JSONArray rows = adObj.getJSONArray(ParserTags.click);
					for (int j = 0; j < rows.length(); j++) {
						entity.click.add(rows.getString(j));
					}
				}

				if (adObj.has(ParserTags.imp)) {
					JSONArray rows = adObj.getJSONArray(ParserTags.imp);
					for (int j = 0; j < rows.length(); j++) {
						entity.imp.add(rows.getString(j));
					}
				}

				if (adObj.has(ParserTags.adlogo)) {
					entity.adlogo = JsonParser.getStringValue(adObj, ParserTags.adlogo);
				}
				entity.act = JsonParser.getIntegerValue(adObj, ParserTags.act);
				entity.lpg = JsonParser.getStringValue(adObj, ParserTags.lpg);
				if (adObj.has(ParserTags.clktype)) {
					entity.clktype = JsonParser.getIntegerValue(adObj, ParserTags.clktype);
				}
				entity.adw = JsonParser.getIntegerValue(adObj, ParserTags.adw);
				entity.adh = JsonParser.getIntegerValue(adObj, ParserTags.adh);
				entity.logo = JsonParser.getStringValue(adObj, ParserTags.logo);
				entity.html = JsonParser.getStringValue(adObj, ParserTags.html);
				entity.icon = JsonParser.getStringValue(adObj, ParserTags.icon);
				entity.dplink = JsonParser.getStringValue(adObj, ParserTags.dplink);
				// getJSONObject here is unguarded, so an adext that is not an object ends parsing
				// through the outer catch.
				if (adObj.has(ParserTags.adext)) {
					JSONObject extObj = adObj.getJSONObject(ParserTags.adext);
					entity.st = JsonParser.getIntegerValue(extObj, ParserTags.st);
					entity.pkg = JsonParser.getStringValue(extObj, ParserTags.pkg);

					// Each string list in adext has its own try, so a malformed list only stops
					// itself and keeps the items read before the error.
					try {
						if (extObj.has(ParserTags.downsucc)) {
							JSONArray rows = extObj.getJSONArray(ParserTags.downsucc);
							for (int j = 0; j < rows.length(); j++) {
								entity.downsucc.add(rows.getString(j));
							}
						}
					} catch (JSONException e) {
					}
					if (extObj.has(ParserTags.installsucc)) {
						try {
							JSONArray rows = extObj.getJSONArray(ParserTags.installsucc);
							for (int j = 0; j < rows.length(); j++) {
								entity.installsucc.add(rows.getString(j));
							}
						} catch (JSONException e) {
						}
					}

					if (extObj.has(ParserTags.kt)) {
						try {
							JSONArray rows = extObj.getJSONArray(ParserTags.kt);
							for (int j = 0; j < rows.length(); j++) {
								entity.kt.add(rows.getString(j));
							}
						} catch (JSONException e) {
						}
					}

					if (extObj.has(ParserTags.appactive)) {
						try {
							JSONArray rows = extObj.getJSONArray(ParserTags.appactive);
							for (int j = 0; j < rows.length(); j++) {
								entity.appactive.add(rows.getString(j));
							}
						} catch (JSONException e) {
						}
					}

					// sin and rpt become -1 when absent, and md5 an empty string.
					entity.sin = JsonParser.getIntegerValue(extObj, ParserTags.sin);
					entity.md5 = JsonParser.getStringValue(extObj, ParserTags.md5);
					entity.rpt = JsonParser.getIntegerValue(extObj, ParserTags.rpt);

					if (extObj.has(ParserTags.cname)) {
						try {
							JSONArray rows = extObj.getJSONArray(ParserTags.cname);
							for (int j = 0; j < rows.length(); j++) {
								entity.cname.add(rows.getString(j));
							}
						} catch (JSONException e) {
						}
					}
					entity.iaction = JsonParser.getStringValue(extObj, ParserTags.iaction);
					entity.appname = JsonParser.getStringValue(extObj, ParserTags.appname);
					entity.appicon = JsonParser.getStringValue(extObj, ParserTags.appicon);
				}

				if (adObj.has(ParserTags.videoext)) {
					// Also unguarded: a videoext that is not an object ends parsing.
					JSONObject videoObj = adObj.getJSONObject(ParserTags.videoext);

					if (videoObj.has(ParserTags.vurl)) {
						entity.vurl = JsonParser.getStringValue(videoObj, ParserTags.vurl);
					}
					if (videoObj.has(ParserTags.vmd5)) {
						entity.vmd5 = JsonParser.getStringValue(videoObj, ParserTags.vmd5);
					}
					if (videoObj.has(ParserTags.duation)) {
						entity.duation = JsonParser.getIntegerValue(videoObj, ParserTags.duation);
					}
					if (videoObj.has(ParserTags.keep)) {
						entity.keep = JsonParser.getIntegerValue(videoObj, ParserTags.keep);
					}
					// lurl and lpic are read without has(), so an absent key gives an empty
					// string.
					entity.lurl = JsonParser.getStringValue(videoObj, ParserTags.lurl);
					entity.lpic = JsonParser.getStringValue(videoObj, ParserTags.lpic);

					// pt maps integer keys to string lists: {"25":["a","b"]} adds 25 → [a, b]. A
					// value that is not an array still stores a list holding whatever was read
					// before the failure. A key that is not a decimal integer makes
					// Integer.parseInt throw, and the outer catch here ends the loop, so later
					// keys in JSONObject's iteration order are dropped.
					if (videoObj.has(ParserTags.pt)) {
						try {
							JSONObject obj = videoObj.getJSONObject(ParserTags.pt);
							Iterator<?> keys = obj.keys();
							while (keys.hasNext()) {

								String key = String.valueOf(keys.next());
								ArrayList<String> urls = new ArrayList<String>();
								try {
									JSONArray rows = obj.getJSONArray(key);
									for (int j = 0; j < rows.length(); j++) {
										urls.add(rows.getString(j));
									}
								} catch (JSONException e) {
								}
								entity.pt.put(Integer.parseInt(key), urls);
							}
						} catch (Exception e) {
						}

					}

					if (videoObj.has(ParserTags.vhtml)) {
						entity.vhtml = JsonParser.getStringValue(videoObj, ParserTags.vhtml);
					}

					if (videoObj.has(ParserTags.hidelogo)) {
						entity.hidelogo = JsonParser.getIntegerValue(videoObj, ParserTags.hidelogo);
					}

					if (videoObj.has(ParserTags.istouch)) {
						entity.istouch = JsonParser.getIntegerValue(videoObj, ParserTags.istouch);
					}

					// getJSONObject on vt is unguarded; if vt is not an object, the outer catch
					// skips the vt lists and the words parsing after them.
					if (videoObj.has(ParserTags.vt)) {
						JSONObject obj = videoObj.getJSONObject(ParserTags.vt);
						if (obj.has(ParserTags.vs)) {
							try {
								JSONArray rows = obj.getJSONArray(ParserTags.vs);
								for (int j = 0; j < rows.length(); j++) {
									entity.vs.add(rows.getString(j));
								}
							} catch (JSONException e) {
							}
						}

						if (obj.has(ParserTags.vc)) {
							try {
								JSONArray rows = obj.getJSONArray(ParserTags.vc);
								for (int j = 0; j < rows.length(); j++) {
									entity.vc.add(rows.getString(j));
								}
							} catch (JSONException e) {
							}
						}
						if (obj.has(ParserTags.vi)) {
							try {
								JSONArray rows = obj.getJSONArray(ParserTags.vi);
								for (int j = 0; j < rows.length(); j++) {
									entity.vi.add(rows.getString(j));
								}
							} catch (JSONException e) {
							}
						}
						// A "vt" array nested inside the vt object fills fvt, kept apart from vs,
						// vc and vi.
						if (obj.has(ParserTags.vt)) {
							try {
								JSONArray rows = obj.getJSONArray(ParserTags.vt);
								for (int j = 0; j < rows.length(); j++) {
									entity.fvt.add(rows.getString(j));
								}
							} catch (JSONException e) {
							}
						}

						if (obj.has(ParserTags.lpgclick)) {
							try {
								JSONArray rows = obj.getJSONArray(ParserTags.lpgclick);
								for (int j = 0; j < rows.length(); j++) {
									entity.lpgclick.add(rows.getString(j));
								}
							} catch (JSONException e) {
							}
						}

						if (obj.has(ParserTags.lpgclose)) {
							try {
								JSONArray rows = obj.getJSONArray(ParserTags.lpgclose);
								for (int j = 0; j < rows.length(); j++) {
									entity.lpgclose.add(rows.getString(j));
								}
							} catch (JSONException e) {
							}
						}
					}

					// Each element is re-read as a JSON object and kept only when it has s, w and
					// c, with s an integer. Any JSONException ends the loop and keeps the words
					// already added.
					if (videoObj.has(ParserTags.words)) {
						try {
							JSONArray rows = videoObj.getJSONArray(ParserTags.words);
							for (int j = 0; j < rows.length(); j++) {
								JSONObject obj = new JSONObject(rows.getString(j));
								if (obj.has("s") && obj.has("w") && obj.has("c")){
									entity.words.add(new WordsEntity(obj.getInt("s"), obj.getString("w"), obj.getString("c")));
								}
							}
						} catch (JSONException e) {
						}
					}
				}
			}
		} catch (JSONException e) {

		}
		// No error is signalled: a failed parse returns the same type, filled only up to the point
		// of failure.
		return entity;
	}

}
