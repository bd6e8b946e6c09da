package com.zendelix.showcase

import android.app.Application

class OAApplication : Application()
