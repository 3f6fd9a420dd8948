/*
 * Downloads the terms of use from the URL held in AppConfig and returns the raw body as the
 * TermsOfService text without parsing it. getHeaders is overridden with an empty map, params are
 * encoded as UTF-8, and the URL passes through a PassThroughParser whose rewriteUrl returns it
 * unchanged.
 */
package app.content;

import android.content.Context;

import com.android.volley.AuthFailureError;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import app.api.BaseApiRequest;
import app.api.ResponseListener;
import app.config.AppConfig;
import app.config.ContentRequest;
import app.update.LocaleManager;

public class TermsOfServiceRequest extends ContentRequest<TermsOfService> {
	
	public static class PassThroughParser implements BaseApiRequest.UrlRewriter {
		
		public PassThroughParser() {
			LocaleManager.instance.getLanguage();
		}
		
		@Override
		public String rewriteUrl(String url) {
			return url;
		}
	}
	
	public TermsOfServiceRequest(Context context, ResponseListener<TermsOfService> listener) {
		super(
				context,
				Method.GET,
				AppConfig.getInstance().getTermsOfUseUrl(),
				new PassThroughParser(),
				listener
		);
	}
	
	@Override
	public String getDescription() {
		return "TermsOfService";
	}
	
	@Override
	public Object getDebugInfo() {
		return null;
	}
	
	@Override
	public TermsOfService parseResponse(String response) throws IOException {
		// Any body, including an empty string, is stored as it arrives, with no validation or
		// trimming.
		TermsOfService termsOfService = new TermsOfService();
		termsOfService.text = response;
		return termsOfService;
	}
	
	@Override
	public Map<String, String> getHeaders() throws AuthFailureError {
		return new HashMap<>();
	}
	
	@Override
	public int getAuthMode() {
		return 4;
	}
	
	@Override
	public String getParamsEncoding() {
		return "UTF-8";
	}
}
