/*
 * Builds a POST to /api/userdata that writes the account's name, postal address and email as one
 * JSON object, the write side of the GET in GetAccountInformationRequest.
 */
package com.mivivio.comm.MyAiRequests;

import com.mivivio.comm.PrimeRequest;

import org.json.JSONException;
import org.json.JSONObject;

public class SetAccountInformationRequest extends PrimeRequest {

  public SetAccountInformationRequest(final String prefix,
                                      final String firstName,
                                      final String lastName,
                                      final String address1,
                                      final String address2,
                                      final String city,
                                      final String postalCode,
                                      final String state,
                                      final String country,
                                      final String email) {
    super(prefix, "/api/userdata", Method.POST);

    try {
      // In the signature postalCode comes before state and country, but it is put after them, so
      // callers must match arguments to the signature order, not the JSON order.
      JSONObject jsonObject = new JSONObject();
      // Keys are first and last rather than the parameter names; a null value makes put remove the
      // key, so a null field is left out of the body instead of being sent as null.
      jsonObject.put("first", firstName);
      jsonObject.put("last", lastName);
      jsonObject.put("address1", address1);
      jsonObject.put("address2", address2);
      jsonObject.put("city", city);
      jsonObject.put("state", state);
      jsonObject.put("country", country);
      jsonObject.put("postal_code", postalCode);
      jsonObject.put("email", email);
      setRequestJson(jsonObject);
    } catch (JSONException e) {
      e.printStackTrace();
    }
  }
}
