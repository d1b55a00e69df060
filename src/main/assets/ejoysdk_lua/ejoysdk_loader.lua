-- EjoySDK's Lua side, run by EjoySDK.initLuaLoader in the game's Lua state.
return "ejoysdk loaded"
