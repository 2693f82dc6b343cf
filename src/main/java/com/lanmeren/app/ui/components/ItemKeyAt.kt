package com.lanmeren.app.ui.components
