/*
 * Lists the server ids of one employee's assessment files by querying /v1/files/jcas with the
 * employee's person id. It keeps only non-directory entries whose path is exactly /jcas/ followed
 * by that id. An empty list comes back when nothing matches, and AllExportTask uses this list to
 * choose what to download.
 */
package com.oe.jca.tasks;

import com.oe.common.tasks.CommonTask;
import com.oe.common.util.HttpUtil;
import com.oe.common.util.LoginTaskUtil;
import com.oe.jca.model.EmployeeInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Gets a list of all the assessments for the specified employee
 */
public class AssessmentsListTask extends CommonTask<List<Long>> {
	private final EmployeeInfo employeeInfo;

	/**
	 * Gets a list of all the assessments for the specified employee
	 */
	public AssessmentsListTask(EmployeeInfo employeeInfo) {
		super(AssessmentsListTask.class.getSimpleName(), "assessments_list");
		this.employeeInfo = employeeInfo;
	}

	@Override
	protected List<Long> call() throws Exception {
		LoginTaskUtil.freshenAuthenticated();

		List<Long> result = new ArrayList<>();
		Map<String, String> map = new HashMap<>();
		map.put("person_id", String.valueOf(employeeInfo.getId()));

		String get = HttpUtil.getResult(client.buildRequest("/v1/files/jcas", map).get());

		JSONArray list = new JSONArray(get);

		for (int i = 0; i < list.length(); i++) {
			JSONObject jsonObject = list.getJSONObject(i);

			// The exact path match drops entries in subfolders; for employee 7, a file under
			// /jcas/7/report-attach is excluded.
			if (!jsonObject.getString("file_type").equals("directory") &&
					jsonObject.getString("path").equals("/jcas/" + employeeInfo.getId())) {

				result.add(jsonObject.getLong("id"));
			}
		}
		return result;
	}
}
