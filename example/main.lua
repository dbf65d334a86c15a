-- A game's main.lua: starts RevMob, then, as its events come, sets the user's details, loads one ad
-- of each type, shows each once it has loaded and hides the banner once it is displayed.
local revmob = require "plugin.revmob"

local ads = {
	{ "banner", "banner-1" },
	{ "interstitial", "interstitial-1" },
	{ "video", "video-1" },
	{ "rewardedVideo", "rewarded-video-1" },
}

local function listener( event )
	local fields = {}
	for key, value in pairs( event ) do
		fields[#fields + 1] = key .. "=" .. tostring( value )
	end
	table.sort( fields )
	print( "event: " .. table.concat( fields, " " ) )

	if event.phase == "sessionStarted" then
		revmob.setUserDetails( {
			gender = "female",
			userPage = "https://example.com/player",
			userAgeRange = { min = 18, max = 34 },
			userBirthday = { year = 1990, month = 1, day = 15 },
			userInterests = { "racing", "puzzles" },
		} )
		for _, ad in ipairs( ads ) do
			revmob.load( ad[1], ad[2] )
		end
	elseif event.phase == "loaded" then
		print( "isLoaded(" .. event.placementId .. "): " .. tostring( revmob.isLoaded( event.placementId ) ) )
		revmob.show( event.placementId, { yAlign = "bottom" } )
	elseif event.phase == "displayed" and event.type == "banner" then
		revmob.hide( event.placementId )
	end
end

revmob.init( listener, { appId = "example-app", testMode = "withAds" } )
