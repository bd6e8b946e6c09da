package com.zendelix.showcase.modules

import com.zendelix.showcase.framework.ModuleFragment

/**
 * The smallest version of the screen where the user edits their profile, which analytics names;
 * it comes with My page's profile.
 */
class EditProfileFragment : ModuleFragment()
