package com.beldevan.scan;

import com.beldevan.model.VersionComparator;

/**
 * VersionRange's short name for {@link VersionComparator}.
 */
class V extends VersionComparator { }
