package com.valbevia.model;

import com.google.gson.annotations.SerializedName;

/**
 * Gson model of the batched GraphQL reply to a thread history query, keyed "o0". Only the path
 * down to the thread's outgoing bubble colour is mapped.
 */
public class GraphMessageResponse {
	@SerializedName("o0")
	private GraphMessageo0 graphMessageo0;

	public GraphMessageo0 getGraphMessageo0() {
		return graphMessageo0;
	}

	public static class GraphMessageo0 {
		@SerializedName("data")
		private GraphMessageData graphMessageData;

		public GraphMessageData getGraphMessageData() {
			return graphMessageData;
		}
	}

	public static class GraphMessageData {
		@SerializedName("message_thread")
		private GraphMessageThread graphMessageThread;

		public GraphMessageThread getGraphMessageThread() {
			return graphMessageThread;
		}
	}

	public static class GraphMessageThread {
		/**
		 * Null when the thread has no custom colour or emoji.
		 */
		@SerializedName("customization_info")
		private GraphCustomizationInfo graphCustomizationInfo;

		public GraphCustomizationInfo getGraphCustomizationInfo() {
			return graphCustomizationInfo;
		}
	}

	public static class GraphCustomizationInfo {
		/**
		 * ARGB as eight hex digits, e.g. "FF0084FF".
		 */
		@SerializedName("outgoing_bubble_color")
		private String outgoing_bubble_color;

		public String getOutgoing_bubble_color() {
			return outgoing_bubble_color;
		}
	}
}
