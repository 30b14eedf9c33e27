/*
 * Holds one level's admin API input, normalizing loosely typed values as they are set, and pairs
 * each API attribute name with the getter that returns it.
 */
package com.calvodex.supportcenter.apiv2.admin.level.form;

import com.calvodex.supportcenter.apiv2.form.BaseForm;

import java.util.HashMap;
import java.util.Map;

public class LevelV2Form extends BaseForm {

	private Long levelId = null;
	private boolean is_active;
	private String levelName;
	private String description;

	/**
	 * A String or other non-null value is parsed from its text, so "12" gives 12 and "abc" throws
	 * NumberFormatException; a Long is kept as is, and null leaves the field unchanged.
	 */
	public void setLevelId(Object levelId) {
		if (levelId != null && levelId instanceof String) {
			this.levelId = new Long(levelId.toString());
		} else if (levelId instanceof Long) {
			this.levelId = (Long) levelId;
		} else if (levelId != null) {
			this.levelId = new Long(levelId.toString());
		}
	}

	public Long getLevelId() {
		return this.levelId;
	}

	public void setIs_active(Object is_active) {
		if (is_active != null) {
			// an input of "true" sets the flag; any other value clears it
			this.is_active = "true".equals(is_active.toString());
		} else {
			// A missing flag counts as active.
			this.is_active = true;
		}

	}

	public boolean getIs_active() {
		return this.is_active;
	}

	public void setLevelName(Object levelName) {
		if (levelName != null) {
			this.levelName = levelName.toString();
		}
		// Whitespace-only input such as "  " is first stored, then replaced by null here; other
		// text keeps its surrounding spaces. setDescription follows the same rule.
		if (levelName == null || "".equals(levelName.toString().trim())) {
			this.levelName = null;
		}
	}

	public String getLevelName() {
		return this.levelName;
	}

	public void setDescription(Object description) {
		if (description != null) {
			this.description = description.toString();
		}
		if (description == null || "".equals(description.toString().trim())) {
			this.description = null;
		}
	}

	public String getDescription() {
		return this.description;
	}

	@Override
	public Map getAttributeGettersMap() throws Exception {
		HashMap attributesMap = new HashMap();
		attributesMap.put("id", "getLevelId");
		attributesMap.put("name", "getLevelName");
		attributesMap.put("description", "getDescription");
		attributesMap.put("is_active", "getIs_active");
		return attributesMap;
	}

}
