/**
 * Treats the types of the AI state package as non-null by default, under JSpecify rules.
 */
@NullMarked
package com.obvavik.ai.core;

import org.jspecify.annotations.NullMarked;
