@NullMarked
package com.obvavik.webhook.event;

import org.jspecify.annotations.NullMarked;
