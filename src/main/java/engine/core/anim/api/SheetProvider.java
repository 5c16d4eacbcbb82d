package engine.core.anim.api;

import engine.core.res.ResourcePack;

/**
 * Sheet provider of an animation data file: resolves the (kind, id) that each animation frame
 * names to the pack holding its picture.
 */
public interface SheetProvider {
   ResourcePack getPicSheet(int kind, int id);
}
