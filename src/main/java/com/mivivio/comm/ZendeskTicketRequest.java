/*
 * Builds a POST to /api/v2/requests.json on a fixed host. The body is nested as {"request":
 * {"subject", "comment": {"body"}, "requester": {"email", "name"}}}.
 */
package com.mivivio.comm;

import org.json.JSONException;
import org.json.JSONObject;

public class ZendeskTicketRequest extends PrimeRequest {

	public ZendeskTicketRequest(String subject, String name, String email, String description) {
		super("helpdesk.example", "/api/v2/requests.json", Method.POST);
		JSONObject jsonObject = new JSONObject();
		try {
			JSONObject request = new JSONObject();
			JSONObject requester = new JSONObject();
			JSONObject comment = new JSONObject();
			request.put("subject", subject);
			requester.put("email", email);
			requester.put("name", name);
			comment.put("body", description);
			request.put("comment", comment);
			request.put("requester", requester);
			jsonObject.put("request", request);
			// Set only after every put succeeds; if any put throws, no body is set.
			setRequestJson(jsonObject);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

}
