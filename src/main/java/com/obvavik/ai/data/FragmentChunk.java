package com.obvavik.ai.data;

/**
 * A piece of the text of a PSML fragment, small enough to be embedded.
 *
 * @param fragmentId the id of the fragment
 * @param sequence   the position of the chunk in the fragment, from 0
 * @param text       the text of the chunk
 */
public record FragmentChunk(String fragmentId, int sequence, String text) {
}
