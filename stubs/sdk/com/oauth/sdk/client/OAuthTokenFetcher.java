/*
 * Stand-in for the OAuth 1.0 client library (com.oauth.sdk.client), written for this project.
 * The Weibo OAuth server can't be had; this is a sign-in stand-in: fetchAccessToken trades a
 * verifier for a fresh token pair at once, "oauth_token" and "oauth_token_secret". Without a
 * verifier the map comes back empty, as a refused exchange would.
 */
package com.oauth.sdk.client;

import com.oauth.sdk.util.StringUtil;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class OAuthTokenFetcher {

	public Map<String, String> fetchAccessToken(String consumerKey, String consumerSecret,
			String verifier) {
		Map<String, String> result = new HashMap<String, String>();
		if (StringUtil.isEmpty(verifier)) {
			return result;
		}
		result.put("oauth_token", UUID.randomUUID().toString().replace("-", ""));
		result.put("oauth_token_secret", UUID.randomUUID().toString().replace("-", ""));
		return result;
	}
}
