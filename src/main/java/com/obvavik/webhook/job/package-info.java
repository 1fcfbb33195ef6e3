@NullMarked
package com.obvavik.webhook.job;

import org.jspecify.annotations.NullMarked;
