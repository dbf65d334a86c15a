-- A game's main.lua under testMode "withoutAds": its load fails with the ad SDK's message.
local revmob = require "plugin.revmob"

revmob.init( function( event )
	print( "event: phase=" .. event.phase .. " isError=" .. tostring( event.isError ) .. " response=" .. tostring( event.response ) )
end, { appId = "example-app", testMode = "withoutAds" } )
revmob.load( "interstitial", "interstitial-1" )
