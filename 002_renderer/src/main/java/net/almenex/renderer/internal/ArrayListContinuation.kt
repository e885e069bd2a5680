package net.almenex.renderer.internal
