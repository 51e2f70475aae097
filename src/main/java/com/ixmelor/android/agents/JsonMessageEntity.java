package com.ixmelor.android.agents;

import android.content.ContentValues;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.IOUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A message of the agent data service: <code>{"code":"&lt;messageCode&gt;","data":[{...},...]}</code>.
 * An item may hold a nested object under "detail". Every value is a JSON string.
 */
public class JsonMessageEntity {

	private static final String KEY_CODE = "code";
	private static final String KEY_DATA = "data";
	private static final String KEY_DETAIL = "detail";

	private String messageCode;
	private JSONArray datas;

	/**
	 * An empty message, used to write rows with {@link #toJSON(List)}.
	 */
	public JsonMessageEntity() {
		this.datas = new JSONArray();
	}

	/**
	 * Reads a server message (UTF-8); text that is not such a message throws IOException.
	 */
	public JsonMessageEntity(InputStream in) throws IOException {
		String text = IOUtils.toString(in, "UTF-8");
		try {
			JSONObject message = new JSONObject(text);
			this.messageCode = message.optString(KEY_CODE, null);
			this.datas = message.optJSONArray(KEY_DATA);
			if (this.datas == null) {
				this.datas = new JSONArray();
			}
		} catch (JSONException e) {
			throw new IOException("错误的数据消息格式: " + e.getMessage(), e);
		}
	}

	public String getMessageCode() {
		return messageCode;
	}

	public boolean hasData() {
		return datas.length() > 0;
	}

	public int getDataCount() {
		return datas.length();
	}

	/**
	 * Item i of the data, or null when there is no such item.
	 */
	public JSONObject getDataItem(int i) throws JSONException {
		return datas.optJSONObject(i);
	}

	/**
	 * The nested "detail" object of item i, or null.
	 */
	public JSONObject getDetialItem(int i) throws JSONException {
		JSONObject item = getDataItem(i);
		return item == null ? null : item.optJSONObject(KEY_DETAIL);
	}

	/**
	 * Writes the rows as the data of this message, each value as a string.
	 */
	public String toJSON(List<ContentValues> rows) {
		try {
			JSONObject message = new JSONObject();
			message.put(KEY_CODE, messageCode == null ? "" : messageCode);
			JSONArray items = new JSONArray();
			if (rows != null) {
				for (ContentValues row : rows) {
					JSONObject item = new JSONObject();
					for (Map.Entry<String, Object> column : row.valueSet()) {
						if (column.getValue() != null)
							item.put(column.getKey(), String.valueOf(column.getValue()));
					}
					items.put(item);
				}
			}
			message.put(KEY_DATA, items);
			return message.toString();
		} catch (JSONException e) {
			throw new IllegalArgumentException(e.getMessage(), e);
		}
	}

}
