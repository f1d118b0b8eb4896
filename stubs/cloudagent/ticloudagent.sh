#!/bin/sh
# Stand-in for the TI Cloud Agent's start script: runs agent.js beside it.
cd "$(dirname "$0")" && exec node agent.js "$@"
