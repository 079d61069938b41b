/*
 * Subclasses Glide's AppGlideModule without overrides, so Glide's default configuration applies.
 */
import com.bumptech.glide.module.AppGlideModule

class AppNameGlideModule : AppGlideModule()
