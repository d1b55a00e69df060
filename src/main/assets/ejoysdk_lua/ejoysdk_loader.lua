-- EjoySDK's Lua side, run by EjoySDK.initLuaLoader in the game's Lua state: the global table
-- "ejoysdk", where the game registers a handler per callback type and the callbacks that Lua
-- takes with LuaCall.tick() are handed to that handler.
ejoysdk = ejoysdk or { handlers = {} }

function ejoysdk.on(cb_type, handler)
    ejoysdk.handlers[cb_type] = handler
end

function ejoysdk.dispatch(cb_type, cbid, msg, chunk)
    local handler = ejoysdk.handlers[cb_type]
    if handler then
        return handler(cbid, msg, chunk)
    end
end

return "ejoysdk loaded"
