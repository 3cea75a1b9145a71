// Stand-in for the Unity engine's lifecycle listener; the real engine is not part of this project.
package com.unity3d.player;

public interface IUnityPlayerLifecycleEvents {
  void onUnityPlayerUnloaded();

  void onUnityPlayerQuitted();
}
