@NullMarked
package com.obvavik.webhook.manager;

import org.jspecify.annotations.NullMarked;
