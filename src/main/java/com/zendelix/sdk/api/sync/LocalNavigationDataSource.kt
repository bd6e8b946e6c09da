package com.zendelix.sdk.api.sync

class LocalNavigationDataSource : LocalDataSource()
