/**
 * Makes the queue package null-marked, so its unannotated types are non-null under JSpecify.
 */
@NullMarked
package com.obvavik.ai.embedding.queue;

import org.jspecify.annotations.NullMarked;
