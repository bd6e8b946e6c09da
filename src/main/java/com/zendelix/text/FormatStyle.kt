// The form a formatted value takes: ACCESSIBILITY_LABEL writes it out in words, as screen readers
// and spoken guidance say it.
package com.zendelix.text

enum class FormatStyle { ACCESSIBILITY_LABEL }
