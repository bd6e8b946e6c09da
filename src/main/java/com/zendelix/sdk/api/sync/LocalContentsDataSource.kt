package com.zendelix.sdk.api.sync

class LocalContentsDataSource : LocalDataSource()
