// Stand-in for the mobile ads SDK's AdRequest (ad service, not served by any registry here):
// a request is just the keywords the app adds.
package com.google.android.gms.ads;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class AdRequest {
	private final List<String> keywords;

	private AdRequest(List<String> keywords) {
		this.keywords = Collections.unmodifiableList(new ArrayList<String>(keywords));
	}

	/**
	 * Keeps duplicates and order; the SDK returns a Set.
	 */
	public List<String> getKeywords() {return keywords;}

	public static final class Builder {
		private final List<String> keywords = new ArrayList<String>();

		public Builder addKeyword(String keyword) {
			keywords.add(keyword);
			return this;
		}

		public AdRequest build() {return new AdRequest(keywords);}
	}
}
