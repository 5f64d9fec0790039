package com.valbevia.model;

import com.google.gson.annotations.SerializedName;

import java.util.HashMap;
import java.util.List;

/**
 * Gson model of one page of the thread list: the threads and the people taking part in them.
 */
public class ThreadPayload {
	/**
	 * Null when the page holds no threads.
	 */
	@SerializedName("threads")
	private List<ThreadItem> threadItems;
	@SerializedName("participants")
	private List<Participants> participants;

	public List<ThreadItem> getThreadItems() {
		return threadItems;
	}

	/**
	 * The participants keyed by their id ("fbid:<id>"), the form ThreadItem.getParticipants()
	 * holds. Empty, never null, when the page lists none.
	 */
	public HashMap<String, Participants> getParticipantsHash() {
		HashMap<String, Participants> hash = new HashMap<>();
		if (participants != null) {
			for (Participants participant : participants) {
				if (participant != null && participant.getId() != null) {
					hash.put(participant.getId(), participant);
				}
			}
		}
		return hash;
	}
}
